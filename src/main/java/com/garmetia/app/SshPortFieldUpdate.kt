/*
 * Callable object passing a new port value to OffloadModel.updatePort.
 */
package com.garmetia.app

internal class SshPortFieldUpdate(private val model: OffloadModel) {
    operator fun invoke(value: String) {
        model.updatePort(value)
    }
}
