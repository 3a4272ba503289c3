/*
 * Closes the given SshDiscovery when Compose disposes the effect that returned this result.
 */
package com.garmetia.app

import androidx.compose.runtime.DisposableEffectResult
import com.garmetia.app.core.SshDiscovery

internal class DiscoveryDisposable(private val discovery: SshDiscovery) : DisposableEffectResult {
    override fun dispose() = discovery.close()
}
