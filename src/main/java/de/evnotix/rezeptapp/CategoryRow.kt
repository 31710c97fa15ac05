/*
 * Shows a horizontally scrolling row of category chips, led by a fixed "Alle" chip, that lets the
 * user select one category or none and reorder the categories by long-press dragging. A local copy
 * of the categories holds the live order during a drag. The name of the chip being dragged and its
 * accumulated horizontal offset are shared state, read by each chip's graphics layer. Drag deltas
 * go to dragBy, which reorders the local list using the row's visible item layout. When the
 * gesture ends or is cancelled, dragEnd passes the final order to onReorder.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

@Composable
fun CategoryChipRow(
    categories: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
    onReorder: (List<String>) -> Unit
) {
    val listState = rememberLazyListState()
    // This copy is rebuilt whenever a different categories list arrives, so new input from the
    // caller replaces any local order.
    val order = remember(categories) { mutableStateListOf<String>().apply { addAll(categories) } }
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableStateOf(0f) }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current.density
    // This is the 6.dp item spacing in pixels, used so that a swap removes exactly the distance
    // the chip moves to its new slot.
    val spacingPx = 6f * density

    // Moves the dragged chip past its neighbour once its center crosses the neighbour's center.
    // Item index is offset by one because of the leading "Alle" chip.
    fun dragBy(name: String, dx: Float) {
        dragOffset += dx
        val curIdx = order.indexOf(name)
        if (curIdx < 0) return
        val infos = listState.layoutInfo.visibleItemsInfo
        val info = infos.find { it.key == name } ?: return
        // Skips while the laid-out position still lags behind the list after a swap, so one layout
        // frame cannot trigger a second swap.
        if (info.index != curIdx + 1) return
        val dragCenter = info.offset + dragOffset + info.size / 2f

        if (dragOffset > 0 && curIdx < order.lastIndex) {
            val next = infos.find { it.key == order[curIdx + 1] }
            if (next != null && dragCenter > next.offset + next.size / 2f) {
                order.add(curIdx + 1, order.removeAt(curIdx))
                // For example, with a 100 px neighbour and 6 px spacing at density 1, an offset of
                // 60 becomes -46, keeping the chip under the finger after it moves one slot right.
                dragOffset -= (next.size + spacingPx)
            }
        } else if (dragOffset < 0 && curIdx > 0) {
            val prev = infos.find { it.key == order[curIdx - 1] }
            if (prev != null && dragCenter < prev.offset + prev.size / 2f) {
                order.add(curIdx - 1, order.removeAt(curIdx))
                dragOffset += (prev.size + spacingPx)
            }
        }
    }

    fun dragEnd() {
        // Reports only when a drag actually started, then resets so the next gesture begins at
        // offset zero.
        if (dragging != null) { onReorder(order.toList()) }
        dragging = null
        dragOffset = 0f
    }

    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item(key = "__alle__") {
            // Selecting this chip passes null, which marks it selected and no category as chosen.
            CompactChip(
                label = "Alle",
                selected = selected == null,
                onClick = { onSelect(null) }
            )
        }

        items(order, key = { it }) { cat ->
            CompactChip(
                label = cat,
                selected = selected == cat,
                onClick = { onSelect(cat) },
                modifier = Modifier
                    .graphicsLayer {
                        // Only the dragged chip is shifted by the offset and enlarged by 8
                        // percent; all other chips draw at rest.
                        val isDragging = dragging == cat
                        translationX = if (isDragging) dragOffset else 0f
                        scaleX = if (isDragging) 1.08f else 1f
                        scaleY = if (isDragging) 1.08f else 1f
                    }
                    .pointerInput(cat, categories) {
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                dragging = cat
                                dragOffset = 0f
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                            onDragEnd = { dragEnd() },
                            onDragCancel = { dragEnd() },
                            onDrag = { change, drag ->
                                if (dragging != null) {
                                    // Marks the pointer change consumed, so other handlers see the
                                    // movement as already used while the chip is dragged.
                                    change.consume()
                                    dragBy(cat, drag.x)
                                }
                            }
                        )
                    }
            )
        }
    }
}
