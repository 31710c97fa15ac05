/*
 * Starts a drag on one market chip by recording its id as the dragged one and resetting the
 * offset, so a new drag never carries over movement from an earlier one.
 */
package de.evnotix.rezeptapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DragStart(
    private val m: Market,
    private val haptic: HapticFeedback,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableState<Float>
) : Function1<Offset, Unit> {
    override fun invoke(position: Offset) {
        draggingId.value = m.id
        dragOffset.value = 0f
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
