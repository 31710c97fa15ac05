/*
 * Turns a drag on the color wheel into live hue and saturation updates by passing each pointer
 * position to colorWheelPick. The two MutableState objects are shared with the caller, so every
 * write recomposes whatever reads them.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Picks hue and saturation continuously while dragging across the color wheel.
internal class ColorWheelDragHandler(
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The drag start and every move both use the absolute position and the current size, so
        // the pick follows the finger and the drag delta is ignored.
        detectDragGestures(
            onDragStart = { pos -> colorWheelPick(hue, sat, pos, size.width, size.height) },
            onDrag = { change, _ -> colorWheelPick(hue, sat, change.position, size.width, size.height) },
        )
    }
}
