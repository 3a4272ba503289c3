/*
 * Adapts OffloadModel.acceptHost into a no-argument callback for the UI.
 */
package com.garmetia.app

internal class AcceptHostAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.acceptHost()
}
