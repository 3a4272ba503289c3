/*
 * Callable object that forwards to OffloadModel.togglePasswordVisibility.
 */
package com.garmetia.app

internal class SshTogglePasswordVisibilityAction(private val model: OffloadModel) {
    operator fun invoke() {
        model.togglePasswordVisibility()
    }
}
