/*
 * Runs when the finger lifts after a long-press drag, passing the view model, the market order and
 * the shared drag state to dragEnd.
 */
package de.evnotix.rezeptapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DragEnd(
    private val vm: RecipeViewModel,
    private val order: SnapshotStateList<Market>,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Float>
) : Function0<Unit> {
    override fun invoke() {
        dragEnd(vm, order, draggingId, dragOffset)
    }
}
