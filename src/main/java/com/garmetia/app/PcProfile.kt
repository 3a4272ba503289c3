/*
 * Parses scanned QR text into a pairing payload and confirms it with the PC receiver. The
 * confirmation uses this device's identity, model name and any profile already stored.
 */
package com.garmetia.app

import com.garmetia.app.core.PcDeviceIdentityStore
import com.garmetia.app.core.PcPairingPayload
import com.garmetia.app.core.PcReceiverClient
import com.garmetia.app.core.PcReceiverProfile
import com.garmetia.app.core.PcReceiverStore

// Confirm PC pairing payload with receiver
// 向 PC 接收端确认配对 payload
internal suspend fun confirmPcProfile(context: android.content.Context, pcQrText: String): PcReceiverProfile {
    // Integer division truncates milliseconds to whole seconds, e.g. 12_345 ms becomes 12.
    val nowSeconds = System.currentTimeMillis() / 1000L
    val payload = PcPairingPayload.parse(pcQrText, nowSeconds)
    val client = PcReceiverClient(PcDeviceIdentityStore(context))
    // The previously stored profile is passed along, whatever it holds.
    return client.confirm(payload, android.os.Build.MODEL, PcReceiverStore(context).read())
}
