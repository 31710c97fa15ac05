/*
 * Connects the long-press drag of one market chip to four callbacks that share the same draggingId
 * and dragOffset state. A long press starts the drag by marking this market and zeroing the
 * offset. Each movement passes its delta to dragBy. Lifting and cancelling both finish through
 * dragEnd. Only the move and end steps touch the order list; only the end steps use the view
 * model.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragGestureHandler(
    private val m: Market,
    private val haptic: HapticFeedback,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Float>,
    private val vm: RecipeViewModel,
    private val order: SnapshotStateList<Market>,
    private val listState: LazyListState,
    private val spacingPx: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = DragStart(m, haptic, draggingId, dragOffset),
            onDragEnd = DragEnd(vm, order, draggingId, dragOffset),
            onDragCancel = DragCancel(vm, order, draggingId, dragOffset),
            onDrag = DragMove(m, order, listState, spacingPx, dragOffset)
        )
    }
}
