/*
 * Callable object passing a new host value to OffloadModel.updateHost.
 */
package com.garmetia.app

internal class SshHostFieldUpdate(private val model: OffloadModel) {
    operator fun invoke(value: String) {
        model.updateHost(value)
    }
}
