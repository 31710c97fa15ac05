/*
 * Per-chip graphics-layer block in which only the chip whose id equals draggingId follows
 * dragOffset. Every other chip stays in place at normal size.
 */
package de.evnotix.rezeptapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

// Moves and slightly enlarges the market chip that is currently being dragged.
internal class DragScaleLayer(
    private val m: Market,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Float>
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(layer: GraphicsLayerScope) {
        val dragging = draggingId.value == m.id
        layer.translationX = if (dragging) dragOffset.value else 0f
        // 1.08 makes the dragged chip 8% larger on both axes.
        layer.scaleX = if (dragging) 1.08f else 1f
        layer.scaleY = if (dragging) 1.08f else 1f
    }
}
