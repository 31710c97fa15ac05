package de.evnotix.rezeptapp

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Icon buttons of the top bar: one closes the screen, the other saves the recipe.
@Composable
private fun closeButton(created: List<String>, onClose: () -> Unit, context: Context) {
    // The same created list is also handed to the save button, so both ways of leaving the screen
    // receive it.
    IconButton(onClick = { editScreenClose(created, onClose, context) }) { Icon(Icons.Default.Close, null) }
}

/**
 * As a RowScope extension this can only be called inside a Row, such as the top bar's actions.
 */
@Composable
private fun RowScope.saveButton(
    initial: Recipe,
    id: Long,
    vm: RecipeViewModel,
    created: List<String>,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    servingsState: MutableState<String>,
    prepState: MutableState<String>,
    cookState: MutableState<String>,
    difficultyState: MutableState<String>,
    ratingState: MutableState<String>,
    ings: SnapshotStateList<EditIngredient>,
    instructionsState: MutableState<String>,
    notesState: MutableState<String>,
    sourceState: MutableState<String>,
    imageState: MutableState<String>,
    onSaved: (Long) -> Unit,
    context: Context,
) {
    // The MutableState holders are passed rather than their values, so the save reads the fields
    // as they are when tapped. editScreenSave takes context and ings first, unlike this function's
    // parameter order.
    IconButton(onClick = { editScreenSave(context, ings, initial, id, vm, titleState, categoryState, servingsState, prepState,
                    cookState, difficultyState, ratingState, instructionsState, notesState, sourceState,
                    imageState, created, onSaved) }) { Icon(Icons.Default.Check, null) }
}
