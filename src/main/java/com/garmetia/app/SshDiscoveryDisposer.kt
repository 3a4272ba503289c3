/*
 * DisposableEffect result that closes the given SshDiscovery when the effect leaves composition or
 * restarts.
 */
package com.garmetia.app

import androidx.compose.runtime.DisposableEffectResult
import com.garmetia.app.core.SshDiscovery

internal class SshDiscoveryDisposer(private val discovery: SshDiscovery) : DisposableEffectResult {
    override fun dispose() {
        discovery.close()
    }
}
