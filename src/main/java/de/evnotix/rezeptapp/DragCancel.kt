/*
 * Runs when a long-press drag is cancelled and calls the same dragEnd as a normal drop, so a
 * cancel finishes exactly like a release.
 */
package de.evnotix.rezeptapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DragCancel(
    private val vm: RecipeViewModel,
    private val order: SnapshotStateList<Market>,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Float>
) : Function0<Unit> {
    override fun invoke() {
        dragEnd(vm, order, draggingId, dragOffset)
    }
}
