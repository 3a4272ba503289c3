/*
 * Callable object that forwards to OffloadModel.toggleKeyPassphraseVisibility.
 */
package com.garmetia.app

internal class SshToggleKeyPassphraseVisibilityAction(private val model: OffloadModel) {
    operator fun invoke() {
        model.toggleKeyPassphraseVisibility()
    }
}
