/*
 * Compose disposal result that tears down a QR camera scan: it flags disposal, clears the held
 * camera, unbinds camera use cases if possible, then closes the barcode scanner and stops its
 * executor.
 */
package com.garmetia.app

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class QrScannerDisposableEffect(
    private val disposed: AtomicBoolean,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
    private val cameraState: MutableState<Camera?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.set(true)
        cameraState.value = null
        // Only unbind when the provider is already available; failures are ignored.
        if (providerFuture.isDone) {
            runCatching { providerFuture.get().unbindAll() }
        }
        // The scanner closes before the executor stops; shutdown lets already queued tasks run but
        // accepts no new ones.
        scanner.close()
        executor.shutdown()
    }
}
