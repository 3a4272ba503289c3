package com.garmetia.app

internal class RestoreKeyTask(
    val storedPrivate: ByteArray?,
    val storedPublic: String?,
    val model: OffloadModel,
) {
    /** Selects the restored local key, or wipes a private key that has no matching public key. */
    fun run() {
        // A private key is adopted only together with its public key; otherwise the array is
        // zeroed in place.
        if (storedPrivate != null && storedPublic != null) {
            model.privateKey = storedPrivate
            model.publicKey = storedPublic
            model.generatedKey = true
            model.keySource = OffloadModel.KeySource.GENERATED
            model.keyName = "本机 RSA 3072 密钥"
            model.keyOperationMessage = "已恢复并自动选用本机密钥"
        } else {
            storedPrivate?.fill(0)
        }
        model.keyLoading = false
    }
}
