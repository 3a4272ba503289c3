/*
 * Handles taps on the camera preview. A double tap toggles between 1x and 2x zoom, and a single
 * tap focuses and meters at the touched point. Zoom state is shared with ZoomGestureHandler
 * through the same MutableFloatState objects.
 */
package com.garmetia.app

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The zoom state is updated even when no camera is bound, because camera calls are skipped on
 * null.
 */
internal class TapFocusHandler(
    private val zoomRatio: MutableFloatState,
    private val maxZoomRatio: MutableFloatState,
    private val camera: MutableState<Camera?>,
    private val previewView: PreviewView,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A double tap zooms out to 1x once the ratio exceeds 1.01, otherwise zooms in to 2x
        // capped at the maximum, e.g. with a maximum of 1.5 it goes to 1.5. A single tap maps view
        // coordinates to a metering point for focus.
        detectTapGestures(
            onDoubleTap = {
                val nextRatio = if (zoomRatio.floatValue > 1.01f) 1f else 2f.coerceAtMost(maxZoomRatio.floatValue)
                zoomRatio.floatValue = nextRatio
                camera.value?.cameraControl?.setZoomRatio(nextRatio)
            },
            onTap = { position ->
                val point = previewView.meteringPointFactory.createPoint(position.x, position.y)
                camera.value?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
            },
        )
    }
}
