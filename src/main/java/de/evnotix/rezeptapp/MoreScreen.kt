/*
 * Lays out the Mehr tab as a scrolling list of entries whose taps only call the given navigation
 * callbacks or members of actions. The only state held here is whether the restore confirmation is
 * open. Restoring takes two steps: its entry just raises that flag, and importBackup(true) runs
 * from the dialog's confirm button, while the add-from-backup entry calls importBackup(false) at
 * once. The three cookbook entries share one local helper that picks the list of recipes and the
 * title and passes them to whichever PDF action the entry chose.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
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

/**
 * Mehr-Reiter: Wege zu Kategorien und Farben, Sicherung und Kochbuch-PDF. Dateiauswahl, ZIP und
 * Meldungen erledigt MainActivity über [actions]; hier wird nur weitergereicht.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(vm: RecipeViewModel, actions: Actions, onCategories: () -> Unit,
               onColors: () -> Unit, onTab: (NavTab) -> Unit) {
    // Set only by the restore entry and cleared on every way out of the dialog, so the dialog
    // stays up until the user confirms, cancels or dismisses it; being plain remember, it resets
    // when this composable leaves the composition.
    var confirmRestore by remember { mutableStateOf(false) }
    // Alle Rezepte, jedes mit seinen eigenen Portionen; ohne Rezept nur ein Hinweis.
    val cookbook: ((List<Pair<Recipe, Double>>, String) -> Unit) -> Unit = { action ->
        if (vm.recipes.isEmpty()) vm.toast("Noch keine Rezepte für ein Kochbuch")
        else action(vm.recipes.map { it to it.servings.toDouble() }, "Kochbuch")
    }
    // Zero content insets mean pad carries only the room taken by the top bar, not the system bar
    // insets.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Mehr") }, colors = transparentBarColors()) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Navigation is not done here: the entry just invokes the callback it was handed.
            MoreEntry("Kategorien", "Anlegen, umbenennen, löschen", onCategories)
            MoreEntry("Farben & Hintergrund", "Farben, Hintergrundbild, gespeicherte Designs", onColors)
            MoreHeader("Sicherung")
            // Creating a backup needs no confirmation; everything after the call happens inside
            // actions.
            MoreEntry("Sicherung erstellen", "Alles als .zip-Datei speichern") { actions.exportBackup() }
            // Unlike the other backup entries this one only opens the confirmation dialog below,
            // because the restore replaces all data.
            MoreEntry("Sicherung wiederherstellen", "Ersetzt alle Daten") { confirmRestore = true }
            MoreEntry("Rezepte aus Sicherungen hinzufügen", "Gleiche Rezepte werden übersprungen") {
                // false marks the adding import, as opposed to the replacing one that the dialog
                // starts with true.
                actions.importBackup(false)
            }
            MoreEntry("Zusammengeführte Sicherung erstellen", "Bestehende Sicherung + aktuelle Daten") {
                actions.exportMerged()
            }
            MoreHeader("Kochbuch (alle Rezepte als PDF)")
            // The PDF action is passed as a function value, not called; cookbook calls it only
            // when vm.recipes is non-empty, e.g. two recipes with 4 and 2 servings give [(first,
            // 4.0), (second, 2.0)] and the title "Kochbuch".
            MoreEntry("Kochbuch als PDF speichern", null) { cookbook(actions.savePdf) }
            MoreEntry("Kochbuch als PDF teilen", null) { cookbook(actions.sharePdf) }
            MoreEntry("Kochbuch drucken", null) { cookbook(actions.printPdf) }
        }
    }
    // Drawn outside the Scaffold so it floats over the whole tab. The flag is cleared before
    // importBackup(true) starts, so the dialog closes at the same tap.
    if (confirmRestore) AlertDialog(
        onDismissRequest = { confirmRestore = false },
        confirmButton = {
            TextButton({ confirmRestore = false; actions.importBackup(true) }) { Text("Wiederherstellen") }
        },
        dismissButton = { TextButton({ confirmRestore = false }) { Text("Abbrechen") } },
        title = { Text("Sicherung wiederherstellen") },
        text = { Text("Alle Rezepte, Kategorien, die Einkaufsliste und die Angebote werden durch die Sicherung ersetzt.") },
    )
}

/**
 * Section title in the theme's primary colour, which sets the groups apart from the entries.
 */
@Composable
private fun MoreHeader(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/**
 * One tappable row; a null info gives supportingContent null, so the ListItem shows only the
 * headline.
 */
@Composable
private fun MoreEntry(title: String, info: String?, onClick: () -> Unit) {
    // Transparent container so the screen background shows through the list, as with the
    // transparent top bar.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = info?.let { { Text(it) } },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
