package de.evnotix.rezeptapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Picks hue and saturation from the tapped position on the color wheel.
internal class ColorWheelTapHandler(
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
) : PointerInputEventHandler {
    /**
     * size is read on each tap, so the pick always uses the wheel's current measured pixel size.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { pos ->
            colorWheelPick(hue, sat, pos, size.width, size.height)
        }
    }
}
