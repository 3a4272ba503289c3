/*
 * Pairs with a PC receiver from scanned QR text and reports the outcome through Compose state. The
 * confirmation runs on the IO dispatcher. On success, the profile is persisted, published and
 * pushed to the model, and the pairing UI is closed. On failure, only the status text changes.
 */
package com.garmetia.app

import com.garmetia.app.core.PcReceiverProfile
import com.garmetia.app.core.PcReceiverStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pair with PC receiver using the scanned QR code text
// 通过扫描的二维码文本与 PC 接收端配对
internal suspend fun pairPcReceiver(
    context: android.content.Context,
    model: OffloadModel,
    pcQrText: androidx.compose.runtime.MutableState<String>,
    pcProfile: androidx.compose.runtime.MutableState<PcReceiverProfile?>,
    pcPairingStatus: androidx.compose.runtime.MutableState<String>,
    showPcPairing: androidx.compose.runtime.MutableState<Boolean>,
    pcPairingBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Any exception from parsing, confirming or storing skips the remaining success steps, so the
    // QR text and dialog stay as they were.
    try {
        val profile = withContext(Dispatchers.IO) {
            confirmPcProfile(context, pcQrText.value)
        }
        // The profile is written to the store before the model is asked to refresh.
        PcReceiverStore(context).write(profile)
        pcProfile.value = profile
        model.refreshPcReceiver()
        pcPairingStatus.value = context.getString(R.string.pc_receiver_pair_success)
        pcQrText.value = ""
        showPcPairing.value = false
    } catch (exception: Exception) {
        // A fixed fallback text is used when the exception carries no message.
        pcPairingStatus.value = exception.message ?: "配对失败"
    } finally {
        // Runs on success and failure alike, so the busy flag is always cleared.
        pcPairingBusy.value = false
    }
}
