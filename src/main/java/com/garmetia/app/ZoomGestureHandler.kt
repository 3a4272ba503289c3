/*
 * Applies pinch zoom to the bound camera by scaling the shared zoom ratio by each gesture's zoom
 * factor. The result is kept between 1x and the current maximum.
 */
package com.garmetia.app

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomGestureHandler(
    private val zoomRatio: MutableFloatState,
    private val maxZoomRatio: MutableFloatState,
    private val camera: MutableState<Camera?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, _, zoom, _ ->
            val nextRatio = (zoomRatio.floatValue * zoom).coerceIn(1f, maxZoomRatio.floatValue)
            zoomRatio.floatValue = nextRatio
            // With no camera bound, only the stored ratio changes.
            camera.value?.cameraControl?.setZoomRatio(nextRatio)
        }
    }
}
