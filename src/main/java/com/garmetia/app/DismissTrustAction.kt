/*
 * Adapts OffloadModel.dismissTrust into a no-argument callback for the UI.
 */
package com.garmetia.app

internal class DismissTrustAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.dismissTrust()
}
