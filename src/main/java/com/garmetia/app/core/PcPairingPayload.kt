/*
 * The pairing text a PC receiver shows (as text or QR code): one JSON object with the receiver's
 * name, address, port, certificate fingerprint, a pairing token and the time it expires, e.g.
 * {"name":"PC","host":"127.0.0.1","port":43821,"fingerprint":"SHA256:…","token":"…","expires":1760000000}
 */
package com.garmetia.app.core

import org.json.JSONException
import org.json.JSONObject

data class PcPairingPayload(
    val receiverName: String,
    val host: String,
    val port: Int,
    val certificateFingerprint: String,
    val token: String,
    val expiresAt: Long
) {
    companion object {
        /**
         * A text that is not this JSON, or lacks a field, is refused as invalid; one whose
         * expires (whole seconds) is not after nowSeconds is refused as expired.
         */
        fun parse(text: String, nowSeconds: Long): PcPairingPayload {
            val payload = try {
                val json = JSONObject(text.trim())
                PcPairingPayload(
                    json.getString("name"),
                    json.getString("host"),
                    json.getInt("port"),
                    json.getString("fingerprint"),
                    json.getString("token"),
                    json.getLong("expires"))
            } catch (error: JSONException) {
                throw IllegalArgumentException("配对信息无效", error)
            }
            require(payload.host.isNotBlank() && payload.port in 1..65535 && payload.token.isNotBlank() &&
                payload.certificateFingerprint.startsWith("SHA256:")) { "配对信息无效" }
            require(payload.expiresAt > nowSeconds) { "配对信息已过期，请在电脑上重新生成" }
            return payload
        }
    }
}
