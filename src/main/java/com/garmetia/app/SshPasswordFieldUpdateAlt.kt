/*
 * Callable object passing a new password value to OffloadModel.updatePassword.
 */
package com.garmetia.app

internal class SshPasswordFieldUpdateAlt(private val model: OffloadModel) {
    operator fun invoke(value: String) {
        model.updatePassword(value)
    }
}
