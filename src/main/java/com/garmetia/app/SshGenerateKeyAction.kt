/*
 * Callable object that forwards an invocation to OffloadModel.generateKey.
 */
package com.garmetia.app

internal class SshGenerateKeyAction(private val model: OffloadModel) {
    operator fun invoke() {
        model.generateKey()
    }
}
