/*
 * Recipe editor screen in Jetpack Compose that loads a starting Recipe, copies its fields into
 * remembered MutableState holders and a SnapshotStateList of IngEdit rows, and builds a new Recipe
 * from them on save. The text fields, chips, stars and menus write into these holders. The save
 * and close handlers receive the holders themselves rather than their values, so they read the
 * fields as they are at the moment of the tap. Photos imported during the session are collected in
 * one list: closing deletes all of them, while saving deletes all but the selected one once the
 * save callback runs. Ingredients can be typed row by row, pasted into the bulk dialog, or
 * dictated through the speech recognizer, whose result is appended to the bulk text and opens that
 * dialog. Many small top-level helpers only read or write a single holder.
 */
package de.evnotix.rezeptapp

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Text of one ingredient row while editing; a changed row is replaced by a copy. */
data class IngEdit(val amount: String, val unit: String, val name: String)

/**
 * Result of parseIngredientBlock: matched counts the rows that were added, and total counts every
 * non-empty line. The two differ by the number of lines that were skipped; for example, three
 * lines with one skipped give matched 2 and total 3.
 */
private data class Parsed(
    val ingredients: List<Ingredient>,
    val matched: Int,
    val total: Int,
)

/**
 * Reads an optional leading "-" bullet, an amount (integer, decimal with "." or ",", or a fraction
 * such as "1 / 2"), a unit made of non-space, non-dash characters that a space or dash follows, an
 * optional dash, then the rest as the name. For example, "- 1/2 TL Salz" gives amount "1/2", unit
 * "TL" and name "Salz", and "2 Eier" gives amount "2", no unit and name "Eier".
 */
private val INGREDIENT_LINE = Regex("""^-?\s*(\d+(?:[.,]\d+)?(?:\s*/\s*\d+)?)?\s*(?:([^\s\-]+)(?=[\s\-]))?\s*-?\s*(.+)$""")

// Splits pasted text into one ingredient per non-empty line, reading an
// optional amount and unit in front of the name.
private fun parseIngredientBlock(text: String): Parsed {
    /**
     * The whole text is trimmed, split into lines, and each line is trimmed again, so blank lines
     * neither become rows nor count toward total.
     */
    val lines = text.trim().lines().map { it.trim() }.filter { it.isNotEmpty() }
    val ingredients = mutableListOf<Ingredient>()
    var matched = 0
    for (line in lines) {
        // matchEntire requires the whole line to fit the pattern. A line that does not fit is
        // skipped, but it still counts in total.
        val m = INGREDIENT_LINE.matchEntire(line) ?: continue
        // groupValues yields "" for an optional group that took no part in the match, so a missing
        // amount or unit becomes an empty string rather than null.
        val amount = m.groupValues[1].trim()
        val unit = m.groupValues[2].trim()
        val name = m.groupValues[3].trim()
        // A line is dropped only when it has neither an amount nor a name. A line with just a name
        // becomes a row with an empty amount text.
        if (amount.isEmpty() && name.isEmpty()) continue
        // The amount text goes through Amounts.parseFraction. When the name is blank, the whole
        // trimmed line is used as the name instead.
        ingredients.add(Ingredient(Amounts.parseFraction(amount), unit, name.ifBlank { line }))
        matched++
    }
    return Parsed(ingredients, matched, lines.size)
}

/**
 * Editor for the recipe with this id, where 0 means a new recipe started from vm.draft. Cancel
 * goes through closeEdit and save through saveRecipe, and both receive the same created list of
 * imported photos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(vm: RecipeViewModel, id: Long, onClose: () -> Unit, onSaved: (Long) -> Unit) {
    val context = LocalContext.current
    // Keyed on id, so initial is looked up again only when id changes. An existing id that is
    // missing from vm.recipes falls back to an empty Recipe(). The field holders below are
    // remembered without a key, so they take their start values from initial only on first
    // composition.
    val initial = remember(id) {
        if (id != 0L) {
            vm.recipes.firstOrNull { it.id == id } ?: Recipe()
        } else {
            vm.draft ?: Recipe()
        }
    }
    // Each state is kept as a MutableState too, so the handlers below can read and set it.
    val titleState = remember { mutableStateOf(initial.title) }
    var title by titleState
    val categoryState = remember { mutableStateOf(initial.category) }
    var category by categoryState
    // Servings are edited as text and turned back into an Int by toIntOrNull in saveRecipe.
    val servingsState = remember { mutableStateOf(initial.servings.toString()) }
    var servings by servingsState
    // A stored 0 is shown as an empty field, and saveRecipe turns an empty field back into 0, so
    // both round-trip the same way.
    val prepState = remember { mutableStateOf(if (initial.prepMinutes > 0) initial.prepMinutes.toString() else "") }
    var prep by prepState
    val cookState = remember { mutableStateOf(if (initial.cookMinutes > 0) initial.cookMinutes.toString() else "") }
    var cook by cookState
    val difficultyState = remember { mutableStateOf(initial.difficulty) }
    // Difficulty, rating and image are read-only delegates here, because only the handlers that
    // receive their holders change them.
    val difficulty by difficultyState
    val ratingState = remember { mutableStateOf(initial.rating) }
    val rating by ratingState
    val imageState = remember { mutableStateOf(initial.image) }
    val image by imageState
    val instructionsState = remember { mutableStateOf(initial.instructions) }
    var instructions by instructionsState
    val notesState = remember { mutableStateOf(initial.notes) }
    var notes by notesState
    val sourceState = remember { mutableStateOf(initial.source) }
    var source by sourceState
    // Each stored Ingredient is shown through Amounts.format. A recipe without ingredients starts
    // with one blank row, so there is always a row to type into.
    val ings = remember {
        mutableStateListOf<IngEdit>().apply {
            addAll(initial.ingredients.map { IngEdit(Amounts.format(it.amount), it.unit, it.name) })
            if (isEmpty()) add(IngEdit("", "", ""))
        }
    }
    // Images stored while editing; removed again when the edit is discarded.
    val created = remember { mutableListOf<String>() }
    // Open flags for the category dropdown, the new-category dialog and the bulk dialog, plus the
    // bulk text, which stays in place between openings until it is applied or cancelled.
    val catMenuState = remember { mutableStateOf(false) }
    var catMenu by catMenuState
    val newCatDialogState = remember { mutableStateOf(false) }
    var newCatDialog by newCatDialogState
    val bulkDialogState = remember { mutableStateOf(false) }
    var bulkDialog by bulkDialogState
    val bulkTextState = remember { mutableStateOf("") }
    var bulkText by bulkTextState

    // The picker passes null when nothing is chosen, and onImagePicked then does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onImagePicked(vm, context, created, imageState, uri)
    }

    // Dictated text is appended to the bulk input and the bulk dialog is opened.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        onSpeechResult(bulkTextState, bulkDialogState, result)
    }

    // The top bar's Cancel button runs closeEdit, which deletes this session's imported photos
    // before onClose. Speichern runs saveRecipe with all holders.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (id == 0L) "Neues Rezept" else "Rezept bearbeiten") },
                navigationIcon = {
                    TextButton(onClick = {
                        closeEdit(context, created, onClose)
                    }) { Text("Abbrechen") }
                },
                actions = {
                    TextButton(onClick = {
                        saveRecipe(
                            context, vm, initial, id, ings,
                            titleState, categoryState, servingsState, prepState, cookState,
                            difficultyState, ratingState, instructionsState, notesState, sourceState,
                            imageState, created, onSaved,
                        )
                    }) { Text("Speichern") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title is stored as typed. Only saveRecipe trims it and refuses a blank one.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Titel") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The picker is asked for images only. Its result is handled by the picker
                // callback above, not here.
                Button(onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { PhotoButtonText(imageState) }
                if (!image.isNullOrBlank()) {
                    // This only clears the reference; a file stored this session is deleted on
                    // cancel, or on save when the recipe does not keep it.
                    TextButton(onClick = { onRemovePhoto(imageState) }) { Text("Foto entfernen") }
                }
            }
            Box {
                // The button shows the chosen category, or a prompt while the category is blank.
                OutlinedButton(onClick = { catMenu = true }) { Text(category.ifBlank { "Kategorie wählen" }) }
                DropdownMenu(expanded = catMenu, onDismissRequest = { catMenu = false }) {
                    // "Keine Kategorie", the categories, then "Neue Kategorie …"; the last closes
                    // the menu before the name dialog opens.
                    CategoryMenuItems(vm, categoryState, catMenuState, newCatDialogState)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keystroke passes through Amounts.clean before it is stored. On save, a text
                // that toIntOrNull cannot read still falls back to the defaults in saveRecipe.
                OutlinedTextField(
                    value = servings,
                    onValueChange = { servings = Amounts.clean(it) },
                    label = { Text("Portionen") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = prep,
                    onValueChange = { prep = Amounts.clean(it) },
                    label = { Text("Vorbereitung (min)") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = cook,
                    onValueChange = { cook = Amounts.clean(it) },
                    label = { Text("Kochen (min)") },
                    modifier = Modifier.weight(1f)
                )
            }
            Text("Schwierigkeit")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip's index in difficultyLabels is the stored difficulty value. The chip
                // whose index equals difficulty is drawn as selected.
                difficultyLabels.forEachIndexed { i, l ->
                    CompactChip(l, selected = difficulty == i) {
                        onDifficultyClick(i, difficultyState)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bewertung")
                // The star row reports the new rating, and it is stored unchanged.
                RatingStars(rating, Modifier.padding(start = 8.dp), size = 32.dp) {
                    onRatingChange(ratingState, it)
                }
            }
            Text("Zutaten")
            // Each row is addressed by its index. onChange replaces element i with the edited
            // copy, and the empty suggestion list hides the name dropdown arrow.
            ings.forEachIndexed { i, ing ->
                // Removing the last row clears it instead, so one row to type into always stays.
                IngredientRow(i, ing, emptyList(), onChange = { ings[i] = it },
                    onDelete = { onDeleteIngredient(ings, i) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Appends a blank row at the end, leaving the existing rows as they are.
                TextButton(onClick = { ings.add(IngEdit("", "", "")) }) { Text("Zutat hinzufügen") }
                TextButton(onClick = { bulkDialog = true }) { Text("Liste einfügen") }
                // The dictated text does not land in the rows directly. onSpeechResult appends it
                // to the bulk text, where it is reviewed before applying.
                TextButton(onClick = {
                    startSpeech(speech, context)
                }) { Text("Diktieren") }
            }
            OutlinedTextField(
                value = instructions,
                onValueChange = { instructions = it },
                label = { Text("Zubereitung") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Notizen") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = source,
                onValueChange = { source = it },
                label = { Text("Quelle") },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // The name holder is remembered inside this branch, so it is discarded when the dialog leaves
    // the composition, and each opening starts with an empty name.
    if (newCatDialog) {
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newCatDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val trimmed = name.trim()
                    if (trimmed.isNotEmpty()) {
                        // The category is registered with the view model and selected at once. A
                        // blank name only closes the dialog.
                        vm.addCategory(trimmed)
                        category = trimmed
                    }
                    newCatDialog = false
                }) { Text("Anlegen") }
            },
            dismissButton = {
                TextButton(onClick = { newCatDialog = false }) { Text("Abbrechen") }
            },
            title = { Text("Neue Kategorie") },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
            }
        )
    }

    if (bulkDialog) {
        AlertDialog(
            onDismissRequest = { bulkDialog = false },
            confirmButton = {
                // Each line goes through Amounts.parseLine into a new row.
                BulkApplyButton(ings, bulkTextState, bulkDialogState)
            },
            dismissButton = {
                TextButton(onClick = {
                    bulkText = ""
                    bulkDialog = false
                }) { Text("Abbrechen") }
            },
            title = { Text("Zutaten einfügen") },
            text = {
                BulkInputSection(speech, context, bulkTextState)
            }
        )
    }
}

/**
 * Result of the photo picker: copies the picked photo into app storage off the main thread and selects
 * it. The new file is remembered in [created] so it can be cleaned up if it is not kept.
 */
private fun onImagePicked(
    vm: RecipeViewModel,
    context: Context,
    created: MutableList<String>,
    imageState: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri, meaning the picker was cancelled, leaves everything unchanged.
    if (uri != null) vm.bg {
        val newName = ImageStore.importFromUri(context, uri)   // Dateicopy außerhalb des Main-Threads
        // The stored name is added to created before it is selected, so closing deletes it.
        // Picking a second photo leaves the first in created, and saving then deletes it because
        // it is not the one kept.
        if (newName != null) {
            created += newName
            imageState.value = newName
        } else vm.toast("Foto konnte nicht geladen werden")
    }
}

/** Receives the text recognized by Android's speech recognizer and appends it to the paste box. */
private fun onSpeechResult(
    bulkTextState: MutableState<String>,
    bulkDialogState: MutableState<Boolean>,
    res: ActivityResult,
) {
    // A cancelled or failed recognition returns without touching the bulk text or the dialog.
    if (res.resultCode != RESULT_OK) return
    // Only the first candidate is read, which matches the single result requested in startSpeech.
    // A missing extra becomes "" and is ignored.
    val spoken = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
    if (spoken.isBlank()) return
    // VoiceIngredients.toLines splits the spoken phrase into lines, and they are joined with
    // newlines so that BulkApplyButton later treats each one as a row.
    val lines = VoiceIngredients.toLines(spoken).joinToString("\n")
    // New lines are appended below the existing text, with trailing whitespace of the old text
    // removed first. For example, "200 g Mehl\n" plus "2 Eier" gives "200 g Mehl\n2 Eier".
    bulkTextState.value =
        if (bulkTextState.value.isBlank()) lines else bulkTextState.value.trimEnd() + "\n" + lines
    // The dialog is opened so the dictated lines can be checked before they become rows. If it is
    // already open, it stays open.
    bulkDialogState.value = true
}

/** Opens Android's German speech recognizer to dictate ingredients (e.g. "200 Gramm Mehl, 2 Eier"). */
internal fun startSpeech(
    speech: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    // Free-form recognition in German with a spoken-input prompt. Only one result is asked for,
    // because onSpeechResult reads just the first.
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")           // deutsche Erkennung
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Zutaten sagen, z. B. 200 Gramm Mehl, 2 Eier")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }
    // launch throws ActivityNotFoundException when no app on the device handles speech
    // recognition. It is turned into a long toast instead of a crash.
    try {
        speech.launch(i)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Spracheingabe ist auf diesem Gerät nicht verfügbar", Toast.LENGTH_LONG).show()
    }
}

/** Deletes the photos imported in this session and closes the editor. */
private fun closeEdit(context: Context, created: MutableList<String>, onClose: () -> Unit) {
    // Every name in created is deleted, including a photo that is currently selected if it was
    // imported in this session. The recipe's original photo is never in created, so it stays.
    created.forEach { ImageStore.delete(context, it) }
    onClose()
}

/**
 * Builds the [Recipe] from the input fields and saves it via [vm]. Blank ingredient rows are
 * dropped. After saving, the photos imported in this session other than the selected one are deleted
 * and the new id is passed to [onSaved].
 */
private fun saveRecipe(
    context: Context,
    vm: RecipeViewModel,
    initial: Recipe,
    id: Long,
    ings: SnapshotStateList<IngEdit>,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    servingsState: MutableState<String>,
    prepState: MutableState<String>,
    cookState: MutableState<String>,
    difficultyState: MutableState<Int>,
    ratingState: MutableState<Int>,
    instructionsState: MutableState<String>,
    notesState: MutableState<String>,
    sourceState: MutableState<String>,
    imageState: MutableState<String?>,
    created: MutableList<String>,
    onSaved: (Long) -> Unit,
) {
    // A blank title stops the save with a toast. No photos are deleted and onSaved is not called.
    if (titleState.value.isBlank()) {
        Toast.makeText(context, "Bitte einen Titel eingeben", Toast.LENGTH_SHORT).show()
        return
    }
    // Rows with a blank name are dropped even when an amount is filled in. An amount that
    // Amounts.parse cannot read is saved as 0.0.
    val ingredients = ings.mapNotNull { row ->
        val n = row.name.trim()
        if (n.isEmpty()) null
        else Ingredient(Amounts.parse(row.amount) ?: 0.0, row.unit.trim(), n)
    }
    // copy keeps every field of initial that is not set here. The id is taken from the parameter,
    // so for a new recipe it is 0.
    val recipe = initial.copy(
        id = id,
        title = titleState.value.trim(),
        category = categoryState.value.trim(),
        servings = servingsState.value.toIntOrNull()?.coerceAtLeast(1) ?: 4,
        prepMinutes = prepState.value.toIntOrNull() ?: 0,
        cookMinutes = cookState.value.toIntOrNull() ?: 0,
        difficulty = difficultyState.value,
        rating = ratingState.value,
        ingredients = ingredients,
        instructions = instructionsState.value.trim(),
        notes = notesState.value.trim(),
        source = sourceState.value.trim(),
        image = imageState.value,
    )
    // The selected image is captured before vm.save. The callback deletes every created name
    // except it; for example, created [a, b] with b selected deletes a, and after Foto entfernen,
    // when kept is null, both are deleted.
    val kept = imageState.value
    vm.save(recipe) { newId: Long ->
        created.filter { it != kept }.forEach { ImageStore.delete(context, it) }
        // onSaved receives the id that vm.save reports, after the cleanup has run.
        onSaved(newId)
    }
}

/** Back action of the top bar: discards the photos imported in this session and closes the editor. */
@Composable
private fun editNavigationIcon(created: MutableList<String>, context: Context, onClose: () -> Unit) {
    // Tapping the icon runs closeEdit, with the same effect as the Abbrechen text button in
    // EditScreen.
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
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    servingsState: MutableState<String>,
    prepState: MutableState<String>,
    cookState: MutableState<String>,
    difficultyState: MutableState<Int>,
    ratingState: MutableState<Int>,
    instructionsState: MutableState<String>,
    notesState: MutableState<String>,
    sourceState: MutableState<String>,
    imageState: MutableState<String?>,
) {
    // The title rule matches EditScreen's top bar. Navigation and save are delegated to
    // editNavigationIcon and editActions, which receive the holders unchanged.
    TopAppBar(
        title = { Text(if (id == 0L) "Neues Rezept" else "Rezept bearbeiten") },
        navigationIcon = {
            editNavigationIcon(created, context, onClose)
        },
        actions = {
            editActions(
                context, initial, id, vm, created, onSaved, ings,
                titleState, categoryState, servingsState, prepState, cookState,
                difficultyState, ratingState, instructionsState, notesState, sourceState,
                imageState,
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
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    servingsState: MutableState<String>,
    prepState: MutableState<String>,
    cookState: MutableState<String>,
    difficultyState: MutableState<Int>,
    ratingState: MutableState<Int>,
    instructionsState: MutableState<String>,
    notesState: MutableState<String>,
    sourceState: MutableState<String>,
    imageState: MutableState<String?>,
) {
    // An icon-only save that makes the same saveRecipe call as the Speichern text button, so the
    // same title check and photo cleanup apply.
    TextButton(onClick = {
        saveRecipe(
            context, vm, initial, id, ings,
            titleState, categoryState, servingsState, prepState, cookState,
            difficultyState, ratingState, instructionsState, notesState, sourceState,
            imageState, created, onSaved,
        )
    }) {
        Icon(Icons.Default.Check, contentDescription = "Speichern")
    }
}

/**
 * A stateless dialog in which the caller owns the text and decides what onAdd and onCancel do.
 * Tapping outside counts as cancel.
 */
@Composable
private fun AddIngredientsDialog(
    text: String, onTextChange: (String) -> Unit,
    onAdd: () -> Unit, onCancel: () -> Unit,
) {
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
        // Each field reports a copy of ing with only its own property changed. The caller stores
        // that copy in place of the row.
        OutlinedTextField(value = ing.amount, onValueChange = { onChange(ing.copy(amount = it)) },
            label = { Text("Menge") }, singleLine = true, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        UnitField(value = ing.unit, onChange = { onChange(ing.copy(unit = it)) },
            modifier = Modifier.weight(1.3f))
        Spacer(Modifier.width(6.dp))
        // Keyed on index, so the dropdown's open flag starts closed again when the row moves to
        // another index.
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

// Icon buttons of the top bar: one closes the screen, the other saves the recipe.
@Composable
private fun closeButton(created: MutableList<String>, onClose: () -> Unit, context: Context) {
    // The same effect as the other close actions: the photos in created are deleted, then onClose
    // runs.
    IconButton(onClick = { closeEdit(context, created, onClose) }) { Icon(Icons.Default.Close, null) }
}

/**
 * The RowScope receiver means it can only be called inside a Row-scoped lambda, such as TopAppBar
 * actions.
 */
@Composable
private fun RowScope.saveButton(
    initial: Recipe,
    id: Long,
    vm: RecipeViewModel,
    created: MutableList<String>,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    servingsState: MutableState<String>,
    prepState: MutableState<String>,
    cookState: MutableState<String>,
    difficultyState: MutableState<Int>,
    ratingState: MutableState<Int>,
    ings: SnapshotStateList<IngEdit>,
    instructionsState: MutableState<String>,
    notesState: MutableState<String>,
    sourceState: MutableState<String>,
    imageState: MutableState<String?>,
    onSaved: (Long) -> Unit,
    context: Context,
) {
    // The MutableState holders are passed rather than their values, so the save reads the fields
    // as they are when tapped. saveRecipe takes context, vm, initial, id and ings first, unlike this
    // function's parameter order.
    IconButton(onClick = { saveRecipe(context, vm, initial, id, ings, titleState, categoryState, servingsState, prepState,
                    cookState, difficultyState, ratingState, instructionsState, notesState, sourceState,
                    imageState, created, onSaved) }) { Icon(Icons.Default.Check, null) }
}

/**
 * The title is stored exactly as typed. Trimming happens only in saveRecipe.
 */
fun onTitleChange(title : MutableState<String>, it : String) {
    setTitle(title, it)
}

/**
 * Makes the same images-only request as the photo button in EditScreen.
 */
fun pickPhoto(picker : ManagedActivityResultLauncher<PickVisualMediaRequest,Uri?>) {
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * The label depends only on whether the holder is null. Because the holder is read during
 * composition, the label changes as soon as a photo is picked or removed.
 */
@Composable
fun RowScope.PhotoButtonText(image : MutableState<String?>) {
    Text(text = if (getImage(image) == null) "Foto wählen" else "Foto ändern")
}

/**
 * Only the reference is cleared. On save the recipe gets image null, and every photo in created is
 * then deleted.
 */
fun onRemovePhoto(image : MutableState<String?>) {
    setImage(image, null)
}

/**
 * Sets the dropdown's expanded flag. closeCategoryMenu below clears it.
 */
fun openCategoryMenu(catMenu : MutableState<Boolean>) {
    setCatMenu(catMenu, true)
}

/**
 * The prefix "Kategorie: " is added only when a category is set.
 */
@Composable
fun RowScope.CategoryButtonText(category : MutableState<String>) {
    Text(text = if (getCategory(category).isBlank()) "Kategorie wählen" else "Kategorie: " + getCategory(category))
}

fun closeCategoryMenu(catMenu : MutableState<Boolean>) {
    setCatMenu(catMenu, false)
}

/**
 * The click lambdas are remembered, and the per-category one is keyed on cat so that each entry
 * keeps the name it was created for. The others capture holders that are themselves remembered in
 * EditScreen.
 */
@Composable
fun ColumnScope.CategoryMenuItems(vm : RecipeViewModel,category : MutableState<String>,catMenu : MutableState<Boolean>,newCatDialog : MutableState<Boolean>) {
    DropdownMenuItem(onClick = remember {
        {
            setCategory(category, "")
            setCatMenu(catMenu, false)
        }
    }, text = CategoryMenuTexts.NoCategory, modifier = Modifier)
    // One entry for each element of vm.categories, in that order.
    for (cat in vm.categories) {
        DropdownMenuItem(onClick = remember(cat) {
            {
                setCategory(category, cat)
                setCatMenu(catMenu, false)
            }
        }, text = {
            Text(text = cat)
        }, modifier = Modifier)
    }
    // The menu is closed before the dialog flag is set, so the dropdown and the name dialog are
    // never open together.
    DropdownMenuItem(text = CategoryMenuTexts.NewCategory, onClick = remember {
        {
            setCatMenu(catMenu, false)
            setNewCatDialog(newCatDialog, true)
        }
    }, modifier = Modifier)
}

/**
 * Only digits are kept; for example, "4 Pers." becomes "4". An empty result saves as 4 servings.
 */
fun onServingsChange(servings : MutableState<String>,it : String) {
    setServings(servings, it.filter { it.isDigit() })
}

/**
 * Only digits are kept, so "1,5" becomes "15". An empty result saves as 0 minutes.
 */
fun onPrepChange(prep : MutableState<String>,it : String) {
    setPrep(prep, it.filter { it.isDigit() })
}

/**
 * Filtered the same way as prep time, so a decimal such as "2.5" becomes "25".
 */
fun onCookChange(cook : MutableState<String>,it : String) {
    setCook(cook, it.filter { it.isDigit() })
}

/**
 * The chip's index is stored directly as the difficulty value.
 */
fun onDifficultyClick(i : Int,difficulty : MutableState<Int>) {
    setDifficulty(difficulty, i)
}

@Composable
fun DifficultyLabel(l : String) {
    Text(text = l)
}

/**
 * The rating is stored as reported by the star row, with no range check here.
 */
fun onRatingChange(rating : MutableState<Int>,it : Int) {
    setRating(rating, it)
}

/**
 * Writing through set replaces the element, so the SnapshotStateList notifies its readers and the
 * row recomposes. copy keeps the unit and the name. i must be a valid index.
 */
fun onAmountChange(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    ings.set(i, e.copy(amount = it))
}

/**
 * Same replacement as onAmountChange, with the unit changed instead.
 */
fun onUnitChange(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    ings.set(i, e.copy(unit = it))
}

fun onDeleteIngredient(ings : SnapshotStateList<IngEdit>,i : Int) {
    // The last remaining row is cleared instead of removed.
    if (ings.size > 1) {
        // Later rows shift down by one; for example, [a, b, c] with i = 1 gives [a, c], and c is
        // now at index 1.
        ings.removeAt(i)
    } else {
        // The only row is replaced by a blank one, which BulkApplyButton later treats as a
        // placeholder.
        ings.set(i, IngEdit("", "", ""))
    }
}

/**
 * Same replacement as onAmountChange, with the name changed instead.
 */
fun onNameChange(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    ings.set(i, e.copy(name = it))
}

/**
 * Appends a blank row at the end, as the Zutat hinzufügen button does.
 */
fun addIngredientRow(ings : SnapshotStateList<IngEdit>) {
    ings.add(IngEdit("", "", ""))
}

/**
 * Delegates to startSpeech, including its toast when no recognizer is available.
 */
fun onDictate(speech : ManagedActivityResultLauncher<Intent,ActivityResult>,context : Context) {
    startSpeech(speech, context)
}

/**
 * Only opens the dialog. Any bulk text already entered is kept.
 */
fun openBulkDialog(bulkDialog : MutableState<Boolean>) {
    setBulkDialog(bulkDialog, true)
}

/**
 * Stored unchanged. Trimming happens in saveRecipe.
 */
fun onInstructionsChange(instructions : MutableState<String>,it : String) {
    setInstructions(instructions, it)
}

fun onNotesChange(notes : MutableState<String>,it : String) {
    setNotes(notes, it)
}

fun onSourceChange(source : MutableState<String>,it : String) {
    setSource(source, it)
}

/**
 * Plain read and write helpers. Setting a MutableState's value makes every composable that read it
 * recompose.
 */
private fun setTitle(title : MutableState<String>,value : String) {
    title.value = value
}

private fun getCategory(category : MutableState<String>) : String {
    return category.value
}

private fun setCategory(category : MutableState<String>,value : String) {
    category.value = value
}

private fun setServings(servings : MutableState<String>,value : String) {
    servings.value = value
}

private fun setPrep(prep : MutableState<String>,value : String) {
    prep.value = value
}

private fun setCook(cook : MutableState<String>,value : String) {
    cook.value = value
}

private fun setDifficulty(difficulty : MutableState<Int>,value : Int) {
    difficulty.value = value
}

private fun setRating(rating : MutableState<Int>,value : Int) {
    rating.value = value
}

private fun getImage(image : MutableState<String?>) : String? {
    return image.value
}

private fun setImage(image : MutableState<String?>,value : String?) {
    image.value = value
}

private fun setInstructions(instructions : MutableState<String>,value : String) {
    instructions.value = value
}

private fun setNotes(notes : MutableState<String>,value : String) {
    notes.value = value
}

private fun setSource(source : MutableState<String>,value : String) {
    source.value = value
}

private fun setCatMenu(catMenu : MutableState<Boolean>,value : Boolean) {
    catMenu.value = value
}

private fun setNewCatDialog(newCatDialog : MutableState<Boolean>,value : Boolean) {
    newCatDialog.value = value
}

private fun setBulkDialog(bulkDialog : MutableState<Boolean>,value : Boolean) {
    bulkDialog.value = value
}

/** Texts of the category menu's first and last entry. */
private object CategoryMenuTexts {
    /**
     * These composable lambdas are created once with the object, so the same instance is passed on
     * every composition.
     */
    val NoCategory: @Composable () -> Unit = { Text(text = "Keine Kategorie") }
    val NewCategory: @Composable () -> Unit = { Text(text = "Neue Kategorie …") }
}

private fun getName(name : MutableState<String>) : String {
    return name.value
}

private fun setName(name : MutableState<String>,value : String) {
    name.value = value
}

/**
 * Only clears the flag. The remembered name is dropped when the dialog leaves the composition.
 */
fun closeNewCategoryDialog(newCatDialog : MutableState<Boolean>) {
    setNewCatDialog(newCatDialog, false)
}

@Composable
fun NameField(name: MutableState<String>) {
    // The caller owns the name holder. The asterisk in the label marks the name as needed, and
    // AddCategoryButton ignores a blank one.
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name *") }, singleLine = true)
}

@Composable
fun AddCategoryButton(vm: RecipeViewModel, name: MutableState<String>, category: MutableState<String>, newCatDialog: MutableState<Boolean>) {
    // Same rule as the dialog's confirm in EditScreen: a trimmed, non-blank name is selected and
    // registered, and the dialog closes in either case.
    TextButton(onClick = {
        val t = name.value.trim()
        if (t.isNotBlank()) { category.value = t; vm.addCategory(t) }
        newCatDialog.value = false
    }) { Text("OK") }
}

@Composable
fun NewCategoryButton(newCatDialog: MutableState<Boolean>) {
    // Only closes the dialog. The category and the category list stay as they are.
    TextButton(onClick = { newCatDialog.value = false }) { Text("Abbrechen") }
}

fun closeBulkDialog(bulkDialog: MutableState<Boolean>) {
    // Closes without clearing bulkText, so the text is still there on the next opening.
    bulkDialog.value = false
}

@Composable
fun BulkInputSection(speech: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context, bulkText: MutableState<String>) {
    // Help text, an editable field of at least six lines, and a dictate button. Dictated lines
    // come back through the launcher's callback and are appended to the same bulkText.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Eine Zutat pro Zeile, z. B. „200 g Mehl“ oder „2 EL Öl“. Du kannst den Text hier noch korrigieren oder weitere Zutaten diktieren. Beim Sprechen: erst Menge, dann Einheit, dann Zutat.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(bulkText.value, { bulkText.value = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), minLines = 6)
        TextButton(onClick = { startSpeech(speech, context) }) { Text("Zutaten diktieren") }
    }
}

@Composable
fun BulkApplyButton(ings: SnapshotStateList<IngEdit>, bulkText: MutableState<String>, bulkDialog: MutableState<Boolean>) {
    // Blank lines are dropped and each remaining line goes through Amounts.parseLine. When no line
    // remains, the rows stay unchanged, but the text is still cleared and the dialog closed.
    TextButton(onClick = {
        val lines = bulkText.value.lines().filter { it.isNotBlank() }
        val parsed = lines.map { Amounts.parseLine(it) }
        if (parsed.isNotEmpty()) {
            // Drop the single empty placeholder row before adding parsed ingredients
            if (ings.size == 1 && ings[0].name.isBlank() && ings[0].amount.isBlank()) ings.clear()
            // Parsed rows are appended after the existing ones, in line order. For example, a lone
            // blank row plus "200 g Mehl" leaves one row, while a lone row with amount "2" is kept
            // and the new row follows it.
            parsed.forEach { ings.add(IngEdit(Amounts.format(it.amount), it.unit, it.name)) }
        }
        bulkText.value = ""
        bulkDialog.value = false
    }) { Text("Zur Liste hinzufügen") }
}

/**
 * Clears the text and closes the dialog without adding any rows.
 */
@Composable
private fun bulkConfirmButton(bulkText: MutableState<String>, bulkDialog: MutableState<Boolean>) {
    // Clears the bulk input and closes the dialog
    TextButton(onClick = {
        bulkText.value = ""
        bulkDialog.value = false
    }) { Text(Strings.Ok) }
}

/** Textfeld + Dropdown mit den gängigen Einheiten. */
@Composable
private fun UnitField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the dropdown's open flag is held here. The unit text itself belongs to the caller
    // through value and onChange.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Free typing stays possible, so a unit outside the list can be entered directly.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Einheit") },
            trailingIcon = {
                IconButton(onClick = { open = true }) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "Einheit wählen")
                }
            },
            singleLine = true,
        )
        // The first entry sets an empty unit, followed by one entry for each element of
        // commonUnits in its order. Every choice closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(Strings.Blank) }, onClick = { onChange(""); open = false })
            commonUnits.forEach { unit ->
                DropdownMenuItem(text = { Text(unit) }, onClick = { onChange(unit); open = false })
            }
        }
    }
}

/** Texts of the editor's buttons and menus. */
private object Strings {
    /**
     * Label of the button in bulkConfirmButton.
     */
    const val Ok = "OK"
    // Menu entry for "no unit"
    const val Blank = "–"
}
