package com.garmetia.app

internal class KeyStorageUnavailableTask(
    val model: OffloadModel,
) {
    /** Reports that secure key storage could not be used. */
    fun run() {
        // Loading ends here as well, so the key screen stops waiting.
        model.keyLoading = false
        model.connectionStatus = "安全存储不可用，请重新配置密钥"
    }
}
