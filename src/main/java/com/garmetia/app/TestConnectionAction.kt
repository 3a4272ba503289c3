/*
 * Adapts OffloadModel.testConnection into a no-argument callback for the UI.
 */
package com.garmetia.app

internal class TestConnectionAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.testConnection()
}
