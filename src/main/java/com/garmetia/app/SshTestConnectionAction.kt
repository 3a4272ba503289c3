/*
 * Callable object that forwards an invocation to OffloadModel.testConnection.
 */
package com.garmetia.app

internal class SshTestConnectionAction(private val model: OffloadModel) {
    operator fun invoke() {
        model.testConnection()
    }
}
