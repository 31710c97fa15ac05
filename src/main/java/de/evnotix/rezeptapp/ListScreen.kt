/*
 * Shows the recipe list screen and the dialog for importing a recipe from a web page, both driven
 * by the state of a RecipeViewModel. RecipeListScreen reads the visible recipes, the search text,
 * the category selection and the sort mode from the view model, and writes user changes straight
 * back into the same fields. Opening a recipe or creating an empty one goes out through callbacks.
 * The web import starts only by setting vm.showWebImport, and WebImportDialog clears that flag and
 * uses vm.importing to lock its buttons while an import runs.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * favoritesOnly switches the whole screen: the favorites tab gets a plain title bar and no add
 * button, while the normal tab shows the banner and the add button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeListScreen(vm: RecipeViewModel, favoritesOnly: Boolean,
                     onOpen: (Long) -> Unit, onNew: () -> Unit, onTab: (NavTab) -> Unit) {
    // Both flags live only while this screen stays in composition, so the sort menu and the add
    // dialog start closed each time the screen is shown again.
    var sortMenu by remember { mutableStateOf(false) }
    var addDialog by remember { mutableStateOf(false) }
    // The list is read again on every recomposition, and both the count and the empty check below
    // use it.
    val list = vm.visible(favoritesOnly)
    Scaffold(
        topBar = {
            if (favoritesOnly) {
                // Im Favoriten-Tab nur ein Titel statt des Banners.
                TopAppBar(title = { Text("Favoriten") }, colors = transparentBarColors())
            } else {
                // Banner randlos unter der Statusleiste; die Hoehe ergibt
                // sich aus dem Seitenverhaeltnis, damit das Logo nie
                // gequetscht wird.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF523209)) // Banner-Hintergrundfarbe
                        .statusBarsPadding()
                ) {
                    // The height follows from the width, so a 360 dp wide screen gives a banner
                    // about 56.8 dp high (360 / 6.33871).
                    Image(painterResource(R.drawable.logo), "Mustermanns RezeptApp",
                        modifier = Modifier.fillMaxWidth().aspectRatio(6.33871f),
                        contentScale = ContentScale.FillWidth)
                }
            }
        },
        floatingActionButton = {
            if (!favoritesOnly) FloatingActionButton(onClick = { addDialog = true }) {
                Icon(painterResource(R.drawable.ic_add), "Neues Rezept")
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)  // Insets-Handling uebernimmt der topBar
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The field has no state of its own: it shows vm.query and writes every change
            // straight back to it.
            OutlinedTextField(
                value = vm.query,
                onValueChange = { vm.query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                placeholder = { Text("Suchen …") },
                leadingIcon = { Icon(painterResource(R.drawable.ic_search), null) },
                trailingIcon = {
                    if (vm.query.isNotEmpty()) {
                        // The clear button only appears while there is text, and it empties
                        // vm.query.
                        IconButton({ vm.query = "" }) { Icon(painterResource(R.drawable.ic_close), null) }
                    }
                },
                singleLine = true
            )
            // The chip row gets the categories, the current selection, a setter for the selection
            // and the view model's reorder function. Choices made there land in the view model.
            CategoryChipRow(vm.categories, vm.selectedCategory, { vm.selectedCategory = it }, vm::reorderCategories)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // This counts the visible list after filtering, not all stored recipes.
                Text("${list.size} Rezepte", Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Box {
                    TextButton({ sortMenu = true }) { Text("Sortierung: ${vm.sort.label}") }
                    DropdownMenu(sortMenu, { sortMenu = false }) {
                        // The menu has one item for each SortMode entry. Picking one stores it in
                        // vm.sort and closes the menu in the same click.
                        SortMode.values().forEach { mode ->
                            DropdownMenuItem(text = { Text(mode.label) },
                                onClick = { vm.sort = mode; sortMenu = false })
                        }
                    }
                }
            }
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The message depends on the cause. With no stored recipes at all the user is
                    // asked to add one. If recipes exist but none are visible, for example 5
                    // stored and 0 left after filtering, it shows "Keine Treffer."
                    Text(
                        if (vm.recipes.isEmpty()) "Noch keine Rezepte.\nTippe auf + um das erste anzulegen."
                        else "Keine Treffer.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // The 88 dp bottom padding leaves free space below the last card.
                LazyColumn(
                    contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by recipe id, so ids must be unique within the list.
                    items(list, key = { it.id }) { r ->
                        RecipeCard(
                            r, { onOpen(r.id) }, { vm.toggleFavorite(r) }
                        )
                    }
                }
            }
        }
    }
    // The dialog has no confirm button. Each of its two choices first closes the dialog and then
    // acts.
    if (addDialog) AlertDialog(
        onDismissRequest = { addDialog = false },
        confirmButton = {},
        dismissButton = { TextButton({ addDialog = false }) { Text("Abbrechen") } },
        title = { Text("Rezept hinzufügen") },
        text = {
            Column {
                TextButton({ addDialog = false; onNew() }) { Text("Leeres Rezept anlegen") }
                // This only raises the view model flag. The import dialog itself is shown wherever
                // that flag is read.
                TextButton({ addDialog = false; vm.showWebImport = true }) { Text("Rezept von einer Webseite importieren") }
            }
        }
    )
}

/** Karte für ein Rezept in der Liste. */
@Composable
fun RecipeCard(r: Recipe, onClick: () -> Unit, onFav: () -> Unit) {
    // The whole card is clickable, and its colours come from ThemePrefs.cardColor each time it is
    // drawn.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = customCardColors(ThemePrefs.cardColor)
    ) {
        // The row has a fixed height of 96 dp, so together with the 96 dp width the image fills a
        // square on the left.
        Row(Modifier.height(96.dp)) {
            RecipeImage(r.image, Modifier.width(96.dp).fillMaxHeight(), r.title, 300)
            Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.SpaceBetween) {
                Text(r.title, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium)
                // The second line joins the category and the total of preparation and cooking time
                // with " · ". Blank parts are dropped first, so a recipe with an empty category
                // shows only the time, with no separator.
                Text(
                    listOf(r.category, formatMinutes(r.prepMinutes + r.cookMinutes))
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = LocalContentColor.current.copy(alpha = 0.7f)
                )
                RatingStars(r.rating, size = 16.dp)
            }
            // This button has its own click handler, apart from the card's. It calls onFav, and
            // the heart uses the primary colour when r.favorite is set and the outline colour when
            // it is not.
            IconButton(onFav) {
                Icon(Icons.Default.Favorite, "Favorit", tint =
                    if (r.favorite) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline)
            }
        }
    }
}

/**
 * The typed address is kept only in this dialog. vm.importing locks the dialog while an import
 * runs: outside taps are ignored and both buttons are disabled.
 */
@Composable
fun WebImportDialog(vm: RecipeViewModel) {
    var url by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!vm.importing) vm.showWebImport = false },
        confirmButton = {
            TextButton(onClick = { vm.importUrl(url) },
                enabled = !vm.importing && url.isNotBlank()) { Text("Importieren") }
        },
        dismissButton = {
            TextButton(onClick = { vm.showWebImport = false }, enabled = !vm.importing) {
                Text("Abbrechen")
            }
        },
        title = { Text("Von der Webseite importieren") },
        text = {
            Column {
                Text("Füge die Adresse einer Rezeptseite ein (z. B. von Chefkoch, " +
                        "Lecker, Eat Smarter). Du kannst Links auch direkt aus dem " +
                        "Browser über „Teilen“ an die App senden.",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Adresse der Rezeptseite") },
                    singleLine = true)
                // This loading text is shown for as long as vm.importing stays true.
                if (vm.importing) Text("Lade Rezept …", Modifier.padding(top = 8.dp))
            }
        }
    )
}
