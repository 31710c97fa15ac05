/*
 * Builds the Einkauf tab. A tab row switches vm.shoppingSection between the offers section and the
 * shopping list. The list section keeps only local UI state (the input text, the overflow menu and
 * the clear dialog) and sends every change through RecipeViewModel: adding typed or dictated
 * items, toggling, deleting, sharing and clearing. MarketTab is one market's chip. A tap selects
 * it, and after a long press it reports start, horizontal movement and end through callbacks,
 * while the caller's modifier applies the actual shift.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** Einkauf-Reiter: oben die Wahl zwischen Angeboten (0, so öffnet das Widget) und Einkaufsliste (1). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShoppingScreen(vm: RecipeViewModel, actions: Actions, onTab: (NavTab) -> Unit) {
    // As on the other tabs, zero content insets leave pad with only the top bar's height.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Einkauf") }, colors = transparentBarColors()) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The selected section lives on vm, not in remember here, so it is not tied to this
            // composable's lifetime; the index has to be 0 or 1 to match the two tabs.
            TabRow(selectedTabIndex = vm.shoppingSection, containerColor = Color.Transparent) {
                Tab(vm.shoppingSection == 0, { vm.shoppingSection = 0 }, text = { Text("Angebote") })
                Tab(vm.shoppingSection == 1, { vm.shoppingSection = 1 }, text = { Text("Einkaufsliste") })
            }
            // Any value other than 0 shows the shopping list.
            if (vm.shoppingSection == 0) OffersSection(vm) else ShoppingListSection(vm, actions)
        }
    }
}

@Composable
private fun ShoppingListSection(vm: RecipeViewModel, actions: Actions) {
    // Needed only to start the speech recognizer.
    val context = LocalContext.current
    // Text of the input field; cleared only after a non-blank entry was added.
    var text by remember { mutableStateOf("") }
    // Whether the overflow menu is open; every menu item closes it before acting.
    var menu by remember { mutableStateOf(false) }
    // Set only by the "Alle löschen" menu item; the list is cleared only from this dialog.
    var clearDialog by remember { mutableStateOf(false) }

    // Diktat wie bei den Angeboten; "2 Eier und Milch" wird zu zwei Einträgen.
    val speech = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Only the first of the recognizer's alternatives is used; a missing intent or list gives
        // null.
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        // An empty or whitespace-only result adds nothing.
        if (spoken.isNullOrBlank()) return@rememberLauncherForActivityResult
        // Each part becomes its own entry, added in the order toShoppingItems returns them.
        VoiceIngredients.toShoppingItems(spoken).forEach { vm.addShopping(it) }
    }

    // Shared by the keyboard's Done key and the plus button, so both add the same way. Input is
    // trimmed first, e.g. "  Milch " adds "Milch". Blank input returns early and leaves the field
    // as it is.
    fun addTyped() {
        val t = text.trim()
        if (t.isEmpty()) return
        vm.addShopping(t)
        text = ""
    }

    // The input row stays on top whether or not the list below is empty.
    Column(Modifier.fillMaxSize()) {
        // Centred vertically so the 40 dp icon buttons line up with the compact field.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the field take all the width the three buttons leave over.
            CompactTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = "Artikel",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { addTyped() }),
            )
            // The launcher is handed over together with the context; recognized text comes back
            // through the speech callback above.
            IconButton(onClick = { startSpeech(speech, context) }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Mic, contentDescription = "Einkäufe diktieren")
            }
            // Same path as the Done key, so a blank field adds nothing here either.
            IconButton(onClick = { addTyped() }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Add, contentDescription = "Artikel hinzufügen")
            }
            // The Box anchors the dropdown to the overflow button.
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Einkaufsliste bearbeiten")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Removes checked items at once, with no dialog, unlike clearing the whole
                    // list.
                    DropdownMenuItem(
                        text = { Text("Erledigte entfernen") },
                        onClick = { menu = false; vm.clearCheckedShopping() },
                    )
                    // Builds one line per item, prefixed with ✓ when checked and • otherwise, e.g.
                    // "✓ Milch\n• Brot". The item is disabled when the list is empty, so nothing
                    // empty is shared.
                    DropdownMenuItem(
                        text = { Text("Liste teilen") },
                        onClick = {
                            menu = false
                            actions.shareText("Einkaufsliste", vm.shopping.joinToString("\n") {
                                (if (it.checked) "✓ " else "• ") + it.text
                            })
                        },
                        enabled = vm.shopping.isNotEmpty(),
                    )
                    // Opens the confirmation dialog instead of clearing directly.
                    DropdownMenuItem(
                        text = { Text("Alle löschen") },
                        onClick = { menu = false; clearDialog = true },
                        enabled = vm.shopping.isNotEmpty(),
                    )
                }
            }
        }

        // An empty list shows only a hint; return@Column skips the LazyColumn below.
        if (vm.shopping.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Die Einkaufsliste ist leer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }

        // Only reached with at least one item.
        LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            // Items are keyed by id so row state follows the item when others are removed;
            // LazyColumn requires these keys to be unique. The checkbox has onCheckedChange null,
            // so it does not take taps itself, and the whole row's toggleable handles the toggle.
            items(vm.shopping, key = { it.id }) { i ->
                // Die ganze Zeile hakt ab; abgehakte Einträge erscheinen durchgestrichen und blass.
                ListItem(
                    headlineContent = {
                        Text(
                            i.text,
                            textDecoration = if (i.checked) TextDecoration.LineThrough else null,
                            color = if (i.checked) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                        )
                    },
                    leadingContent = { Checkbox(checked = i.checked, onCheckedChange = null) },
                    trailingContent = {
                        IconButton(onClick = { vm.deleteShopping(i) }) {
                            // The delete button handles its own tap, so deleting does not also
                            // toggle the row.
                            Icon(Icons.Default.Delete, contentDescription = "Löschen")
                        }
                    },
                    modifier = Modifier.toggleable(value = i.checked, onValueChange = { vm.toggleShopping(i) }),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }

    // Confirming closes the dialog and then empties the list; dismissing or cancelling only closes
    // it.
    if (clearDialog) AlertDialog(
        onDismissRequest = { clearDialog = false },
        confirmButton = {
            TextButton({ clearDialog = false; vm.clearShopping() }) { Text("Alle löschen") }
        },
        dismissButton = { TextButton({ clearDialog = false }) { Text("Abbrechen") } },
        title = { Text("Einkaufsliste leeren") },
        text = { Text("Alle Einträge der Einkaufsliste werden gelöscht.") },
    )
}

/**
 * Reiter eines Markts: Tippen wählt ihn, nach langem Drücken wird er gezogen. Das Verschieben um
 * [dragOffsetPx] übernimmt der [modifier] von OffersSection; hier hebt sich der Reiter nur an.
 */
@Composable
fun MarketTab(
    m: Market,
    isSelected: Boolean,
    haptic: HapticFeedback,
    isDragging: Boolean,
    dragOffsetPx: Float,
    onSelect: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture below keeps running across recompositions; these always hold the newest
    // callbacks (OffersSection's order list is rebuilt after each saved reorder).
    val start by rememberUpdatedState(onDragStart)
    // Read inside the long-running gesture below, so it sees the newest onDrag and not the one
    // from the first composition.
    val move by rememberUpdatedState(onDrag)
    // Called from both onDragEnd and onDragCancel, so a started drag always ends with exactly one
    // call.
    val end by rememberUpdatedState(onDragEnd)
    // The tap goes straight to onSelect, because only the gesture block outlives a recomposition.
    CompactChip(
        label = m.name,
        selected = isSelected,
        onClick = onSelect,
        modifier = modifier
            .graphicsLayer {
                // graphicsLayer scales only the drawing, so the chip's layout size stays the same
                // and its neighbours do not shift while it is lifted.
                scaleX = if (isDragging) 1.08f else 1f
                // Same factor as scaleX, so the chip grows evenly.
                scaleY = if (isDragging) 1.08f else 1f
            }
            .pointerInput(m.id) {
                // The pointerInput key is m.id, so the gesture restarts only when the chip shows
                // another market. Only the x part of each drag delta is reported, so a vertical
                // movement does not reorder anything.
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        start()
                    },
                    onDragEnd = { end() },
                    onDragCancel = { end() },
                    onDrag = { change, drag ->
                        // Consumed so the LazyRow and the tab pager do not scroll along.
                        change.consume()
                        move(drag.x)
                    },
                )
            },
    )
}
