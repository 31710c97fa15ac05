package de.evnotix.rezeptapp

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Result of the photo picker: copies the picked photo into app storage off the main thread and selects
 * it. The new file is remembered in [created] so it can be cleaned up if it is not kept.
 */
private fun onImagePicked(
    vm: RecipeViewModel,
    context: Context,
    created: MutableList<String>,
    imageDelegate: MutableState<String>,
    uri: Uri?,
) {
    // A null uri means the picker returned nothing, so no file is created.
    if (uri != null) vm.bg {
        val newName = ImageStore.importFromUri(context, uri)   // Dateicopy außerhalb des Main-Threads
        if (newName != null) {
            // The file is recorded before it is selected. If the editor is closed or another photo
            // replaces it, it is still deleted. Picking twice leaves the first import in the list,
            // and saving removes it.
            created += newName
            imageDelegate.value = newName
        } else vm.toast("Foto konnte nicht geladen werden")
    }
}

/** Receives the text recognized by Android's speech recognizer and appends it to the paste box. */
private fun onSpeechResult(
    bulkTextDelegate: MutableState<String>,
    bulkDialogDelegate: MutableState<Boolean>,
    res: ActivityResult,
) {
    if (res.resultCode != RESULT_OK) return
    // With EXTRA_MAX_RESULTS set to 1, only the first hypothesis is used. A missing result list
    // counts as empty.
    val spoken = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
    if (spoken.isBlank()) return
    val lines = VoiceIngredients.toLines(spoken).joinToString("\n")
    // Trailing blank lines are trimmed before appending. For example, "Mehl\n\n" plus "2 Eier"
    // gives "Mehl\n2 Eier".
    bulkTextDelegate.value =
        if (bulkTextDelegate.value.isBlank()) lines else bulkTextDelegate.value.trimEnd() + "\n" + lines
    // The paste dialog opens so the dictated lines can be checked before they are added.
    bulkDialogDelegate.value = true
}

/** Opens Android's German speech recognizer to dictate ingredients (e.g. "200 Gramm Mehl, 2 Eier"). */
private fun startSpeech(
    speech: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")           // deutsche Erkennung
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Zutaten sagen, z. B. 200 Gramm Mehl, 2 Eier")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }
    // Without an installed recognizer, launch throws ActivityNotFoundException. A toast is shown
    // in that case instead.
    try {
        speech.launch(i)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Spracheingabe ist auf diesem Gerät nicht verfügbar", Toast.LENGTH_LONG).show()
    }
}

/** Deletes the photos imported in this session and closes the editor. */
private fun closeEdit(context: Context, created: MutableList<String>, onClose: () -> Unit) {
    // Nothing was saved, so every photo imported this session is removed, including the selected
    // one. The recipe's earlier photo was never added to the list, so it stays.
    created.forEach { ImageStore.delete(context, it) }
    onClose()
}

/**
 * Builds the [Recipe] from the input fields and saves it via [field]. Blank ingredient rows are
 * dropped. After saving, the photos imported in this session other than the selected one are deleted
 * and the new id is passed to [onSaved].
 */
private fun saveRecipe(
    context: Context,
    field: RecipeViewModel,
    initial: Recipe,
    id: Long,
    ings: SnapshotStateList<IngEdit>,
    titleDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    servingsDelegate: MutableState<String>,
    prepDelegate: MutableState<String>,
    cookDelegate: MutableState<String>,
    difficultyDelegate: MutableState<Int>,
    ratingDelegate: MutableState<Int>,
    instructionsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    sourceDelegate: MutableState<String>,
    imageDelegate: MutableState<String>,
    created: MutableList<String>,
    onSaved: (Long) -> Unit,
) {
    // This returns before any recipe is built or file deleted, so a rejected save leaves the
    // session's photos in place for a later save or close.
    if (titleDelegate.value.isBlank()) {
        Toast.makeText(context, "Bitte einen Titel eingeben", Toast.LENGTH_SHORT).show()
        return
    }
    // A row whose name is blank is dropped even if it has an amount. An amount that Amounts.parse
    // rejects is stored as 0.0.
    val ingredients = ings.mapNotNull { row ->
        val n = row.name.trim()
        if (n.isEmpty()) null
        else Ingredient(Amounts.parse(row.amount) ?: 0.0, row.unit.trim(), n)
    }
    // Copying from the initial recipe keeps any fields this screen does not edit.
    val recipe = initial.copy(
        id = id,
        title = titleDelegate.value.trim(),
        category = categoryDelegate.value.trim(),
        servings = servingsDelegate.value.toIntOrNull()?.coerceAtLeast(1) ?: 4,
        prepMinutes = prepDelegate.value.toIntOrNull() ?: 0,
        cookMinutes = cookDelegate.value.toIntOrNull() ?: 0,
        difficulty = difficultyDelegate.value,
        rating = ratingDelegate.value,
        ingredients = ingredients,
        instructions = instructionsDelegate.value.trim(),
        notes = notesDelegate.value.trim(),
        source = sourceDelegate.value.trim(),
        image = imageDelegate.value,
    )
    // The file name is read once, before saving, so that only the photo the saved recipe points to
    // is spared. Every other photo from this session is deleted when the save callback runs.
    val kept = imageDelegate.value
    field.save(recipe) { newId: Long ->
        created.filter { it != kept }.forEach { ImageStore.delete(context, it) }
        onSaved(newId)
    }
}

/** Back action of the top bar: discards the photos imported in this session and closes the editor. */
@Composable
private fun editNavigationIcon(created: MutableList<String>, context: Context, onClose: () -> Unit) {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Zurück",
        modifier = Modifier.clickable { closeEdit(context, created, onClose) }.padding(end = 12.dp)
    )
}

/** Top bar of the editor: title depending on new or existing recipe, back action and save action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun editTopBar(
    id: Long,
    vm: RecipeViewModel,
    initial: Recipe,
    ings: SnapshotStateList<IngEdit>,
    created: MutableList<String>,
    onSaved: (Long) -> Unit,
    onClose: () -> Unit,
    context: Context,
    titleDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    servingsDelegate: MutableState<String>,
    prepDelegate: MutableState<String>,
    cookDelegate: MutableState<String>,
    difficultyDelegate: MutableState<Int>,
    ratingDelegate: MutableState<Int>,
    instructionsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    sourceDelegate: MutableState<String>,
    imageDelegate: MutableState<String>,
) {
    TopAppBar(
        title = { Text(if (id == 0L) "Neues Rezept" else "Rezept bearbeiten") },
        navigationIcon = {
            editNavigationIcon(created, context, onClose)
        },
        actions = {
            editActions(
                context, initial, id, vm, created, onSaved, ings,
                titleDelegate, categoryDelegate, servingsDelegate, prepDelegate, cookDelegate,
                difficultyDelegate, ratingDelegate, instructionsDelegate, notesDelegate, sourceDelegate,
                imageDelegate,
            )
        }
    )
}

/** Save action of the top bar. */
@Composable
private fun editActions(
    context: Context,
    initial: Recipe,
    id: Long,
    vm: RecipeViewModel,
    created: MutableList<String>,
    onSaved: (Long) -> Unit,
    ings: SnapshotStateList<IngEdit>,
    titleDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    servingsDelegate: MutableState<String>,
    prepDelegate: MutableState<String>,
    cookDelegate: MutableState<String>,
    difficultyDelegate: MutableState<Int>,
    ratingDelegate: MutableState<Int>,
    instructionsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    sourceDelegate: MutableState<String>,
    imageDelegate: MutableState<String>,
) {
    TextButton(onClick = {
        saveRecipe(
            context, vm, initial, id, ings,
            titleDelegate, categoryDelegate, servingsDelegate, prepDelegate, cookDelegate,
            difficultyDelegate, ratingDelegate, instructionsDelegate, notesDelegate, sourceDelegate,
            imageDelegate, created, onSaved,
        )
    }) {
        Icon(Icons.Default.Check, contentDescription = "Speichern")
    }
}

/**
 * The text is held by the caller; this dialog only displays it and reports the buttons.
 */
@Composable
private fun AddIngredientsDialog(
    text: String, onTextChange: (String) -> Unit,
    onAdd: () -> Unit, onCancel: () -> Unit,
) {
    // Tapping outside the dialog or pressing back behaves like "Abbrechen".
    AlertDialog(onDismissRequest = onCancel,
        title = { Text("Zutaten hinzufügen") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("Ein Eintrag pro Zeile, z. B. „200 g Mehl“ oder „2 Eier“.", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(value = text, onValueChange = onTextChange,
                    minLines = 5, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = onAdd) { Text("Hinzufügen") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Abbrechen") } })
}

/**
 * One ingredient row: amount field, measure field and ingredient name field with a dropdown of
 * [suggestions]. Changes are reported via [onChange]; "X" deletes the row.
 */
@Composable
private fun IngredientRow(
    index: Int, ing: IngEdit,
    suggestions: List<String>,
    onChange: (IngEdit) -> Unit,
    onDelete: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(value = ing.amount, onValueChange = { onChange(ing.copy(amount = it)) },
            label = { Text("Menge") }, singleLine = true, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        UnitPickerField(value = ing.unit, onChange = { onChange(ing.copy(unit = it)) },
            modifier = Modifier.weight(1.3f))
        Spacer(Modifier.width(6.dp))
        // The open state is keyed to the row index, so it starts closed again whenever this row
        // gets a different index.
        var nameMenu by remember(index) { mutableStateOf(false) }
        Box(modifier = Modifier.weight(2f)) {
            OutlinedTextField(value = ing.name, onValueChange = { onChange(ing.copy(name = it)) },
                label = { Text("Zutat") }, singleLine = true,
                trailingIcon = {
                    if (suggestions.isNotEmpty()) IconButton(onClick = { nameMenu = true }) {
                        Icon(Icons.Default.ArrowDropDown, contentDescription = "Vorschläge")
                    }
                },
                modifier = Modifier.fillMaxWidth())
            DropdownMenu(expanded = nameMenu, onDismissRequest = { nameMenu = false }) {
                suggestions.forEach { s -> DropdownMenuItem(text = { Text(s) },
                    onClick = { nameMenu = false; onChange(ing.copy(name = s)) }) }
            }
        }
        TextButton(onClick = onDelete) { Text("X") }
    }
}
