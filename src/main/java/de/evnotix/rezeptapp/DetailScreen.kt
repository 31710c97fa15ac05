/*
 * Shows one recipe from vm.recipes by id, with portion scaling, rating, favorite, and a menu for
 * duplicating, shopping list, text and PDF export, and delete, while keeping the screen on.
 * portions starts at the recipe's servings. factor = portions / servings scales every ingredient
 * line through Amounts.line, and the portion count itself goes to the text and PDF exports. No
 * copy of the recipe is held: it is looked up on every recomposition, and the screen returns early
 * once it is gone. Deleting needs confirmation and navigates back through vm.delete's callback.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(vm: RecipeViewModel, id: Long, actions: Actions,
                 onBack: () -> Unit, onEdit: () -> Unit, onOpenRecipe: (Long) -> Unit) {
    // Beim Kochen soll der Bildschirm anbleiben, solange das Rezept zu sehen ist.
    val view = LocalView.current
    // Keyed on view, so the flag is set once when the screen enters composition.
    // KeepScreenOnDisposer(view) is the result Compose disposes when the screen leaves or the view
    // changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposer(view)
    }
    // After a delete the recipe is gone from the list; the delete callback then goes back, so
    // nothing is shown here in between.
    val r = vm.recipes.find { it.id == id } ?: return
    // Servings of 0 or less count as 1, which keeps factor finite.
    val servings = r.servings.coerceAtLeast(1)
    // Keyed on id, so opening another recipe, such as a fresh duplicate, resets portions to that
    // recipe's servings. A later servings edit of the same recipe keeps the chosen count.
    var portions by remember(id) { mutableStateOf(servings) }
    // For example, servings 4 and portions 6 give factor 1.5, which multiplies every quantity
    // shown and every quantity sent to the shopping list.
    val factor = portions.toDouble() / servings
    // Whether the overflow menu is open; deleteDialog likewise tracks the confirmation dialog.
    var menu by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(r.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Zurück") }
                },
                actions = {
                    IconButton({ vm.toggleFavorite(r) }) {
                        // Tinted primary for favorites and outline otherwise. r is looked up fresh
                        // from vm.recipes, so the tint follows toggleFavorite once the list
                        // updates.
                        Icon(Icons.Default.Favorite, "Favorit", tint =
                            if (r.favorite) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline)
                    }
                    IconButton(onEdit) { Icon(Icons.Default.Edit, "Bearbeiten") }
                    // The Box anchors the menu to its button.
                    Box {
                        IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Mehr") }
                        // Duplicate hands the new id to onOpenRecipe, so the screen switches to
                        // the copy and portions resets because it is remembered per id.
                        DropdownMenu(menu, { menu = false }) {
                            // Each entry closes the menu before it acts.
                            DropdownMenuItem(text = { Text("Duplizieren") }, onClick = {
                                menu = false
                                vm.duplicate(r) { newId -> onOpenRecipe(newId) }
                            })
                            // Uses factor rather than servings, so the list receives exactly the
                            // quantities currently displayed.
                            DropdownMenuItem(text = { Text("Zur Einkaufsliste") }, onClick = {
                                menu = false
                                // Headers are no shopping items; the rest goes in at the shown portions.
                                vm.addIngredientsToShopping(
                                    r.ingredients.filterNot { Amounts.isHeader(it) }.map { Amounts.line(it, factor) })
                            })
                            // Text and PDF exports receive the portion count as a Double, not the
                            // factor.
                            DropdownMenuItem(text = { Text("Als Text teilen") }, onClick = {
                                menu = false
                                actions.shareText(r.title, recipeToText(r, portions.toDouble()))
                            })
                            // Saving and sharing pass the title through PdfExporter.safeName,
                            // while printing passes the raw title.
                            DropdownMenuItem(text = { Text("PDF speichern") }, onClick = {
                                menu = false
                                actions.savePdf(listOf(r to portions.toDouble()), PdfExporter.safeName(r.title))
                            })
                            DropdownMenuItem(text = { Text("PDF teilen") }, onClick = {
                                menu = false
                                actions.sharePdf(listOf(r to portions.toDouble()), PdfExporter.safeName(r.title))
                            })
                            // The print job keeps the plain title; MainActivity makes the file name.
                            DropdownMenuItem(text = { Text("PDF drucken") }, onClick = {
                                menu = false
                                actions.printPdf(listOf(r to portions.toDouble()), r.title)
                            })
                            // Only opens the confirmation; nothing is removed until the dialog is
                            // confirmed.
                            DropdownMenuItem(text = { Text("Löschen") }, onClick = {
                                menu = false
                                deleteDialog = true
                            })
                        }
                    }
                },
                colors = transparentBarColors()
            )
        }
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null or blank image name skips the image entirely instead of showing RecipeImage's
            // letter placeholder.
            if (!r.image.isNullOrBlank()) {
                RecipeImage(r.image, Modifier.fillMaxWidth().height(220.dp), r.title, 700)
            }
            // Blank parts are dropped, so no empty segment stands between the separators.
            Text(
                listOf(
                    r.category,
                    formatMinutes(r.prepMinutes).let { if (it.isBlank()) "" else "Vorbereitung: $it" },
                    formatMinutes(r.cookMinutes).let { if (it.isBlank()) "" else "Garzeit: $it" },
                    difficultyLabels.getOrElse(r.difficulty) { "" },
                ).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = LocalContentColor.current.copy(alpha = 0.7f)
            )
            // Stars are editable here, and tapping the current rating again clears it through
            // RatingStars.
            RatingStars(r.rating, size = 28.dp, onChange = { vm.setRating(r, it) })

            // A portionColor of 0 leaves the card in theme colors, as customCardColors defines.
            Card(colors = customCardColors(ThemePrefs.portionColor)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Portions never drop below 1 and have no upper bound.
                    IconButton({ if (portions > 1) portions-- }) {
                        Icon(Icons.Default.Remove, "Weniger Portionen")
                    }
                    Text("$portions Portionen", style = MaterialTheme.typography.titleMedium)
                    IconButton({ portions++ }) { Icon(Icons.Default.Add, "Mehr Portionen") }
                }
            }

            if (r.ingredients.isNotEmpty()) {
                Text("Zutaten", style = MaterialTheme.typography.titleLarge)
                // Header entries print their name in bold with no bullet or amount, and all others
                // print the scaled line.
                r.ingredients.forEach { ing ->
                    if (Amounts.isHeader(ing)) {
                        Text(ing.name, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                    } else {
                        Row {
                            Text("•", Modifier.width(20.dp))
                            Text(Amounts.line(ing, factor))
                        }
                    }
                }
            }

            // Each non-blank instruction line is one step, numbered without gaps.
            val steps = r.instructions.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // For example, instructions "Wasser kochen", a blank line and "  Nudeln rein " give
            // two steps, numbered 1 and 2.
            if (steps.isNotEmpty()) {
                Text("Zubereitung", style = MaterialTheme.typography.titleLarge)
                steps.forEachIndexed { i, s ->
                    Row {
                        Text("${i + 1}.", Modifier.width(28.dp), fontWeight = FontWeight.Bold)
                        Text(s)
                    }
                }
            }
            // Notes and source appear only when they contain non-blank text.
            if (r.notes.isNotBlank()) {
                Text("Notizen", style = MaterialTheme.typography.titleLarge)
                Text(r.notes)
            }
            if (r.source.isNotBlank()) {
                Text("Quelle: " + r.source, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialog closes first. onBack runs only from vm.delete's callback, after which the lookup
    // above no longer finds the recipe.
    if (deleteDialog) AlertDialog(
        onDismissRequest = { deleteDialog = false },
        confirmButton = {
            TextButton({ deleteDialog = false; vm.delete(id) { onBack() } }) { Text("Löschen") }
        },
        dismissButton = { TextButton({ deleteDialog = false }) { Text("Abbrechen") } },
        title = { Text("Rezept löschen?") },
        text = { Text("„${r.title}“ wird endgültig gelöscht.") }
    )
}
