/*
 * Lists the view model's categories, each with its recipe count, and lets the user add, rename or
 * delete one through two dialogs. Four remembered states drive the dialogs. adding or a non-null
 * renaming opens the shared name dialog, a non-null deleting opens the delete confirmation, and
 * name holds the text field's content. The add and edit buttons set name before opening the
 * dialog, and every confirm or dismiss clears the state that opened it. The actual changes go to
 * vm.addCategory, vm.renameCategory and vm.deleteCategory.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Kategorien verwalten: anlegen, umbenennen (auf einen vorhandenen Namen = zusammenführen), löschen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(vm: RecipeViewModel, onBack: () -> Unit) {
    // True while the name dialog is open for a new category. If renaming is also set, the dialog
    // acts as a rename, because old decides the mode.
    var adding by remember { mutableStateOf(false) }
    // Category being renamed, or null. It also serves as the dialog's mode switch and as the old
    // name passed to renameCategory.
    var renaming by remember { mutableStateOf<String?>(null) }
    // Category waiting for delete confirmation, or null when no delete dialog is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kategorien") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Zurück") } },
                actions = {
                    IconButton({ name = ""; adding = true }) { Icon(Icons.Default.Add, "Kategorie anlegen") }
                },
                colors = transparentBarColors(),
            )
        },
    ) { pad ->
        // Die Reihenfolge ist die der Chip-Zeile; verschoben wird dort.
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Each row counts its recipes by scanning the whole recipe list, so the numbers follow
            // the current list on every recomposition.
            vm.categories.forEach { c ->
                ListItem(
                    headlineContent = { Text(c) },
                    supportingContent = { Text("${vm.recipes.count { it.category == c }} Rezepte") },
                    trailingContent = {
                        Row {
                            // name is seeded with the current category name, so the field opens
                            // already filled for editing.
                            IconButton({ name = c; renaming = c }) { Icon(Icons.Default.Edit, "$c umbenennen") }
                            IconButton({ deleting = c }) { Icon(Icons.Default.Delete, "$c löschen") }
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }

    // Copies renaming into a local val so the dialog closures below see one stable, smart-castable
    // value.
    val old = renaming
    if (adding || old != null) AlertDialog(
        onDismissRequest = { adding = false; renaming = null },
        confirmButton = {
            TextButton({
                // Leere Namen verwirft RecipeDb selbst.
                if (old != null) vm.renameCategory(old, name) else vm.addCategory(name)
                // Both flags are cleared in either mode, so one handler closes the dialog after
                // adding and after renaming alike.
                adding = false; renaming = null
            }) { Text("Speichern") }
        },
        dismissButton = { TextButton({ adding = false; renaming = null }) { Text("Abbrechen") } },
        title = { Text(if (old != null) "Kategorie umbenennen" else "Neue Kategorie") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                // Warns only for a rename whose trimmed target differs from the old name and
                // already exists. For example, renaming "Suppe" to " Eintopf " when "Eintopf"
                // exists shows the merge notice, while re-entering "Suppe" shows nothing.
                if (old != null && name.trim() != old && name.trim() in vm.categories) {
                    Text("„${name.trim()}“ gibt es schon – beide werden zusammengeführt.",
                        Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )

    // Independent of the name dialog. c is the category captured when its trash button was tapped.
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton({ vm.deleteCategory(c); deleting = null }) { Text("Löschen") } },
            dismissButton = { TextButton({ deleting = null }) { Text("Abbrechen") } },
            title = { Text("Kategorie löschen") },
            text = { Text("„$c“ wird gelöscht. Ihre Rezepte bleiben erhalten, ohne Kategorie.") },
        )
    }
}
