/*
 * Adapts OffloadModel.deferDeletion into a no-argument callback for the UI.
 */
package com.garmetia.app

internal class DeferDeletionAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.deferDeletion()
}
