/*
 * Forwards each drag step of one market chip to dragBy, together with its id, the shared order
 * list, the list state and the item spacing.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMove(
    private val m: Market,
    private val order: SnapshotStateList<Market>,
    private val listState: LazyListState,
    private val spacingPx: Float,
    private val dragOffset: MutableState<Float>
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Consuming the change stops other pointer handlers from acting on the same movement.
        change.consume()
        // Only the horizontal part of the drag is used.
        dragBy(order, listState, spacingPx, dragOffset, m.id, amount.x)
    }
}
