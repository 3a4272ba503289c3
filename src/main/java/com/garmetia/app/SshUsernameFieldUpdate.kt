/*
 * Callable object passing a new username value to OffloadModel.updateUsername.
 */
package com.garmetia.app

internal class SshUsernameFieldUpdate(private val model: OffloadModel) {
    operator fun invoke(value: String) {
        model.updateUsername(value)
    }
}
