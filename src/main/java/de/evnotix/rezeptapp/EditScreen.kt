package de.evnotix.rezeptapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private data class Parsed(
    val ingredients: List<Ingredient>,
    val matched: Int,
    val total: Int,
)

/**
 * Reads an optional leading "-" bullet, an amount (integer, decimal with "." or ",", or a fraction
 * such as "1 / 2"), a unit made of non-space, non-dash characters, an optional dash, then the rest
 * as the name. For example, "- 1/2 TL Salz" gives amount "1/2", unit "TL" and name "Salz".
 */
private val INGREDIENT_LINE = Regex("""^-?\s*(\d+(?:[.,]\d+)?(?:\s*/\s*\d+)?)?\s*([^\s\-]*)?\s*-?\s*(.+)$""")

// Splits pasted text into one ingredient per non-empty line, reading an
// optional amount and unit in front of the name.
private fun parseIngredientBlock(text: String): Parsed {
    /**
     * Blank lines are removed before counting, so total is the number of non-empty lines.
     */
    val lines = text.trim().lines().map { it.trim() }.filter { it.isNotEmpty() }
    val ingredients = mutableListOf<Ingredient>()
    var matched = 0
    for (line in lines) {
        val m = INGREDIENT_LINE.matchEntire(line) ?: continue
        val amount = m.groupValues[1].trim()
        val unit = m.groupValues[2].trim()
        val name = m.groupValues[3].trim()
        if (amount.isEmpty() && name.isEmpty()) continue
        ingredients.add(Ingredient(Amounts.parseFraction(amount), unit, name.ifBlank { line }))
        matched++
    }
    return Parsed(ingredients, matched, lines.size)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(vm: RecipeViewModel, id: Long, onClose: () -> Unit, onSaved: (Long) -> Unit) {
    val context = LocalContext.current
    // Id 0 means a new recipe seeded from the draft. An id with no matching recipe also starts
    // from an empty Recipe, and saving it then copies that empty recipe.
    val initial = remember(id) {
        if (id != 0L) {
            vm.recipes.firstOrNull { it.id == id } ?: Recipe()
        } else {
            vm.draft ?: Recipe()
        }
    }
    var title by remember { mutableStateOf(initial.title) }
    var category by remember { mutableStateOf(initial.category) }
    var servings by remember { mutableStateOf(initial.servings.toString()) }
    // Zero minutes show as an empty field rather than "0".
    var prep by remember { mutableStateOf(if (initial.prepMinutes > 0) initial.prepMinutes.toString() else "") }
    var cook by remember { mutableStateOf(if (initial.cookMinutes > 0) initial.cookMinutes.toString() else "") }
    var difficulty by remember { mutableStateOf(initial.difficulty) }
    var rating by remember { mutableStateOf(initial.rating) }
    var image by remember { mutableStateOf(initial.image) }
    var instructions by remember { mutableStateOf(initial.instructions) }
    var notes by remember { mutableStateOf(initial.notes) }
    var source by remember { mutableStateOf(initial.source) }
    // A new or ingredient-less recipe still shows one empty row to type into.
    val ings = remember {
        mutableStateListOf<IngEdit>().apply {
            addAll(initial.ingredients.map { IngEdit(Amounts.format(it.amount), it.unit, it.name) })
            if (isEmpty()) add(IngEdit("", "", ""))
        }
    }
    // Images stored while editing; removed again when the edit is discarded.
    val created = remember { mutableListOf<String>() }
    var catMenu by remember { mutableStateOf(false) }
    var newCatDialog by remember { mutableStateOf(false) }
    var bulkDialog by remember { mutableStateOf(false) }
    var bulkText by remember { mutableStateOf("") }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult

        // If the image cannot be stored, both the current image and the cleanup list stay
        // unchanged.
        val path = vm.saveImageToAppStorage(context, uri) ?: return@rememberLauncherForActivityResult
        // The image already on the recipe is never recorded, so cancelling cannot delete a file
        // the saved recipe still points to. Each new path is recorded once.
        if (path != image && path !in created) created += path
        image = path
    }

    // Dictated text is appended to the bulk input and the bulk dialog is opened.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Only the first, most likely recognition result is used.
        if (!spoken.isNullOrBlank()) {
            // Each dictation starts a new line so the parser reads it as a separate ingredient.
            bulkText = if (bulkText.isBlank()) spoken else bulkText + "\n" + spoken
            bulkDialog = true
        }
    }

    // On save, rows whose name and amount are both blank are dropped; a unit alone does not keep a
    // row. Servings keep only digits and are clamped to 1..99, so "150" becomes 99. An unparsable
    // or empty servings, prep or cook field falls back to the initial value instead of zero.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (id == 0L) "Neues Rezept" else "Rezept bearbeiten") },
                navigationIcon = {
                    TextButton(onClick = {
                        for (path in created) vm.deleteImageFromAppStorage(path)
                        onClose()
                    }) { Text("Abbrechen") }
                },
                actions = {
                    TextButton(onClick = {
                        val clean = ings.filter { edit -> edit.name.isNotBlank() || edit.amount.isNotBlank() }
                        val r = initial.copy(
                            title = title.trim().ifBlank { "Ohne Titel" },
                            category = category,
                            servings = servings.filter { it.isDigit() }.toIntOrNull()?.coerceIn(1, 99) ?: initial.servings.coerceAtLeast(1),
                            prepMinutes = prep.toIntOrNull() ?: initial.prepMinutes,
                            cookMinutes = cook.toIntOrNull() ?: initial.cookMinutes,
                            difficulty = difficulty,
                            image = image,
                            rating = rating,
                            instructions = instructions,
                            notes = notes,
                            source = source,
                            ingredients = clean.map { edit ->
                                Ingredient(
                                    amount = Amounts.parseFraction(edit.amount),
                                    unit = edit.unit.trim(),
                                    name = edit.name.trim()
                                )
                            }
                        )
                        onSaved(vm.saveRecipe(r))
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
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Titel") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("Foto wählen") }
                if (!image.isNullOrBlank()) {
                    // This only clears the reference; a file stored this session is deleted only
                    // on cancel.
                    TextButton(onClick = { image = "" }) { Text("Foto entfernen") }
                }
            }
            Box {
                OutlinedButton(onClick = { catMenu = true }) { Text(category.ifBlank { "Kategorie wählen" }) }
                DropdownMenu(expanded = catMenu, onDismissRequest = { catMenu = false }) {
                    for (cat in vm.categories) {
                        DropdownMenuItem(text = { Text(cat) }, onClick = {
                            category = cat
                            catMenu = false
                        })
                    }
                    // After this entry, the menu closes before the name dialog opens.
                    DropdownMenuItem(text = { Text("Neue Kategorie …") }, onClick = {
                        catMenu = false
                        newCatDialog = true
                    })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
            OutlinedTextField(
                value = difficulty,
                onValueChange = { difficulty = it },
                label = { Text("Schwierigkeit") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Bewertung")
                for (star in 1..5) {
                    // Stars set the rating from 1 to 5; a star is filled when its number is at or
                    // below the rating.
                    TextButton(onClick = { rating = star }) { Text(if (star <= rating) "★" else "☆") }
                }
            }
            Text("Zutaten")
            for (ing in ings) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = ing.amount,
                        onValueChange = { ing.amount = it },
                        label = { Text("Menge") },
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = ing.unit,
                        onValueChange = { ing.unit = it },
                        label = { Text("Einheit") },
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = ing.name,
                        onValueChange = { ing.name = it },
                        label = { Text("Zutat") },
                        modifier = Modifier.weight(2f)
                    )
                    // Removing the last row leaves the list empty, and the recipe is then saved
                    // with no ingredients.
                    TextButton(onClick = { ings.remove(ing) }) { Text("✕") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { ings.add(IngEdit("", "", "")) }) { Text("Zutat hinzufügen") }
                TextButton(onClick = { bulkDialog = true }) { Text("Liste einfügen") }
                TextButton(onClick = {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    try {
                        // Devices without a speech recognizer throw here, and a toast is shown
                        // instead of crashing.
                        speech.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Spracheingabe nicht verfügbar", Toast.LENGTH_SHORT).show()
                    }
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

    if (newCatDialog) {
        // This state is created inside the conditional, so the name starts empty each time the
        // dialog opens.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newCatDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val trimmed = name.trim()
                    if (trimmed.isNotEmpty()) {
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
                TextButton(onClick = {
                    val parsed = parseIngredientBlock(bulkText)
                    if (parsed.matched > 0) {
                        for (ing in parsed.ingredients) {
                            ings += IngEdit(Amounts.format(ing.amount), ing.unit, ing.name)
                        }
                        // Replace the now-redundant blank placeholder row.
                        if (ings.size > 1 && ings.first().name.isBlank() && ings.first().amount.isBlank()) {
                            ings.removeAt(0)
                        }
                        bulkDialog = false
                        // The text is cleared only after a successful import, so the next opening
                        // starts empty.
                        bulkText = ""
                    }
                }) { Text("Übernehmen") }
            },
            dismissButton = {
                TextButton(onClick = {
                    bulkText = ""
                    bulkDialog = false
                }) { Text("Abbrechen") }
            },
            title = { Text("Zutaten einfügen") },
            text = {
                Column {
                    OutlinedTextField(
                        value = bulkText,
                        onValueChange = { bulkText = it },
                        minLines = 6,
                        modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(onClick = {
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        try {
                            // Same handling as the main dictate button, shown when no recognizer
                            // is available.
                            speech.launch(intent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "Spracheingabe nicht verfügbar", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Diktieren") }
                }
            }
        )
    }
}
