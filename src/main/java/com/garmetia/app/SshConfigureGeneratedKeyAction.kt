/*
 * Callable object that forwards an invocation to OffloadModel.configureGeneratedKey.
 */
package com.garmetia.app

internal class SshConfigureGeneratedKeyAction(private val model: OffloadModel) {
    operator fun invoke() {
        model.configureGeneratedKey()
    }
}
