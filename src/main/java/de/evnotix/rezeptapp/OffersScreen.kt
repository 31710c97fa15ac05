/*
 * Shows a row of market tabs and, below it, the offers of the selected market, with input by
 * typing or speech and dialogs to add, rename, delete and clear. OffersSection reads vm.markets
 * and vm.offers on every recomposition, and copies the markets into a local list that a tab drag
 * rearranges through dragBy. Only dragEnd writes the final order back with vm.reorderMarkets.
 * Speech results go through the activity-result callback into voiceText and a confirmation dialog,
 * and are only turned into offers when that dialog is confirmed. Every dialog is driven by a local
 * flag and composed after the main Column, so the early returns inside the Column do not hide it.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.util.Calendar
import java.util.Locale

/**
 * Lokale Einkaufsmärkte samt Angeboten. Eingabe per Tippen oder Sprache;
 * die Reihenfolge der Markt-Reiter lässt sich per Drag & Drop anpassen.
 */

// Kalenderwoche eines Zeitstempels; Samstag und Sonntag zählen zur Folgewoche.
private fun weekOf(ts: Long): Int {
    // Locale.GERMANY gives the Calendar Monday as first day of the week and requires four days in
    // the first week, so WEEK_OF_YEAR follows the ISO numbering.
    val cal = Calendar.getInstance(Locale.GERMANY)
    cal.timeInMillis = ts
    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
        cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        // Example: a Saturday in week 10 plus two days is the Monday of week 11, so 11 is
        // returned. A Sunday plus two days is the Tuesday of that same following week.
        cal.add(Calendar.DAY_OF_YEAR, 2)
    }
    return cal.get(Calendar.WEEK_OF_YEAR)
}

/**
 * Turns a stored price into editable text for the edit dialog, with two decimals and a German
 * comma: 1.5 becomes "1,50", and null becomes an empty field.
 */
fun priceInput(p: Double?) = if (p == null) "" else String.format(Locale.GERMANY, "%.2f", p)

// Drag & Drop der Markt-Reiter: OffersSection und DragMove/DragEnd/DragCancel nutzen beide.
internal fun dragBy(
    order: SnapshotStateList<Market>, listState: LazyListState, spacingPx: Float,
    offset: MutableState<Float>, id: Long, dx: Float,
) {
    // The offset holds the finger's total movement since the drag began, or since the last swap,
    // and is drawn as the tab's translation.
    var dragOffset by offset
    dragOffset += dx
    // i is below zero when the dragged market is no longer in the local order, for example after
    // the list was rebuilt, and then nothing is swapped.
    val i = order.indexOfFirst { it.id == id }
    if (i < 0) return
    val visible = listState.layoutInfo.visibleItemsInfo
    val cur = visible.firstOrNull { it.key == id }
    // After a swap the list index changes at once, but visibleItemsInfo keeps the old index until
    // the next layout pass. Waiting until both agree stops a single movement from swapping twice.
    if (cur == null || cur.index != i) return

    // This is the screen centre of the dragged tab. Example: offset 100, size 80 and dragOffset 50
    // give 190. A right neighbour at offset 186 with size 60 has its centre at 216, so no swap
    // happens yet. At dragOffset 80 the centre is 220, which is past 216, and the tabs swap.
    val itemMid = cur.offset + dragOffset + cur.size / 2f
    if (dragOffset > 0 && i < order.lastIndex) {
        val next = visible.firstOrNull { it.key == order[i + 1].id }
        if (next != null && itemMid > next.offset + next.size / 2f) {
            order.add(i + 1, order.removeAt(i))
            // The tab's slot moved right by the neighbour's width plus the gap, so that distance
            // is taken off the offset to keep the tab under the finger. With size 60 and a 12 px
            // gap (density 2), 80 becomes 8.
            dragOffset -= next.size + spacingPx
        }
    } else if (dragOffset < 0 && i > 0) {
        val prev = visible.firstOrNull { it.key == order[i - 1].id }
        if (prev != null && itemMid < prev.offset + prev.size / 2f) {
            order.add(i - 1, order.removeAt(i))
            dragOffset += prev.size + spacingPx
        }
    }
}

/**
 * Writes the new order to the view model only if a drag was active, then clears both the drag id
 * and the offset, so the next drag starts from zero.
 */
internal fun dragEnd(
    vm: RecipeViewModel, order: SnapshotStateList<Market>,
    dragging: MutableState<Long?>, offset: MutableState<Float>,
) {
    var draggingId by dragging
    var dragOffset by offset
    if (draggingId != null) vm.reorderMarkets(order.map { it.id })
    draggingId = null
    dragOffset = 0f
}

@Composable
fun OffersSection(vm: RecipeViewModel) {
    val context = LocalContext.current
    // Falls back to the first market when no market is selected or the selected id no longer
    // exists. The result is null only when there are no markets at all.
    val market = vm.markets.firstOrNull { it.id == vm.selectedMarketId } ?: vm.markets.firstOrNull()
    val offers = market?.let { m -> vm.offers.filter { it.marketId == m.id } } ?: emptyList()

    // --- Markt-Reihenfolge per Drag & Drop --------------------------------
    val listState = rememberLazyListState()
    // Keyed on vm.markets, compared with equals, so the local copy is rebuilt whenever the view
    // model's list changes, for example after reorderMarkets. While a drag is running, only this
    // copy is mutated.
    val order = remember(vm.markets) { mutableStateListOf<Market>().apply { addAll(vm.markets) } }
    val draggingId = remember { mutableStateOf<Long?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Must match the Arrangement.spacedBy(6.dp) of the LazyRow below, because dragBy adds it to
    // every swap distance.
    val spacingPx = with(density) { 6.dp.toPx() }

    // Eingabefelder: Produkt + Preis + Sprache.
    var product by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    val priceFocus = remember { FocusRequester() }
    var menu by remember { mutableStateOf(false) }

    var addMarketDialog by remember { mutableStateOf(false) }
    var renameDialog by remember { mutableStateOf(false) }
    var marketName by remember { mutableStateOf("") }
    var deleteMarketDialog by remember { mutableStateOf(false) }
    // Bestätigung vor dem Leerräumen der Angebotsliste.
    var clearDialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Offer?>(null) }
    var editProduct by remember { mutableStateOf("") }
    var editPrice by remember { mutableStateOf("") }

    // Spracheingabe: gesprochener Text öffnet einen Bestätigungsdialog,
    // in dem der Text korrigiert werden kann bevor Angebote entstehen.
    var voiceDialog by remember { mutableStateOf(false) }
    var voiceText by remember { mutableStateOf("") }

    val speech = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // EXTRA_MAX_RESULTS is set to 1 in startSpeech, so only the first result is read.
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (spoken.isNullOrBlank()) return@rememberLauncherForActivityResult
        val block = OfferParser.toLines(spoken).joinToString("\n")
        // A new dictation is appended to the text already in the dialog, one offer per line, so
        // several dictations can be collected before confirming.
        voiceText = if (voiceText.isBlank()) block else voiceText.trimEnd() + "\n" + block
        voiceDialog = true
    }

    // Does nothing, and keeps the fields, when there is no market or the product is blank. Both
    // fields are cleared only after an offer has been added.
    fun addTyped() {
        market ?: return
        val name = product.trim()
        if (name.isEmpty()) return
        if (price.isBlank()) {
            // Preis ins Produktfeld getippt ("Tomaten 1,50 Euro"): in eine
            // Zeile mit Preis umwandeln, sonst als Angebot ohne Preis.
            val parsed = OfferParser.parse(name)
            // If the parser found a price in any pair, all parsed pairs are added. Otherwise the
            // whole trimmed text becomes one offer without a price.
            if (parsed.any { it.second != null }) vm.addOffers(market.id, parsed)
            else vm.addOffers(market.id, listOf(name to null))
        } else {
            // With a price field filled in, the product text is used as it stands, and only the
            // price field is parsed.
            vm.addOffers(market.id, listOf(name to Amounts.parse(price)))
        }
        product = ""
        price = ""
    }

    fun startSpeech() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Produkt und Preis sagen, z. B. Butter 1,79 Euro, Milch 99 Cent")
            // The language is fixed to German, and the prompt gives the spoken format the parser
            // expects.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try {
            speech.launch(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Spracheingabe ist auf diesem Gerät nicht verfügbar",
                Toast.LENGTH_LONG).show()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Marktauswahl als horizontal scrollbarer Reiterstreifen.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by market id, so the LazyRow keeps each tab's identity while
                // dragBy moves entries in the list. The dragged tab is raised with zIndex and
                // shifted by graphicsLayer, while the other tabs use animateItem so they slide
                // into their new slots.
                items(order, key = { it.id }) { m ->
                    MarketTab(
                        m = m, isSelected = m.id == market?.id, haptic = haptic,
                        isDragging = draggingId.value == m.id, dragOffsetPx = dragOffset.value,
                        onSelect = SelectMarket(vm, m),
                        onDragStart = {
                            draggingId.value = m.id
                            dragOffset.value = 0f
                        },
                        onDrag = { delta -> dragBy(order, listState, spacingPx, dragOffset, m.id, delta) },
                        onDragEnd = { dragEnd(vm, order, draggingId, dragOffset) },
                        modifier = Modifier
                            .zIndex(if (draggingId.value == m.id) 1f else 0f)
                            .then(
                                if (draggingId.value == m.id) Modifier
                                    .graphicsLayer { translationX = dragOffset.value }
                                else Modifier.animateItem()
                            ),
                    )
                }
            }
            IconButton(onClick = {
                marketName = ""
                addMarketDialog = true
            }) { Icon(Icons.Default.Add, contentDescription = "Markt anlegen") }
            // The edit menu exists only when a market is shown, so its actions can use market
            // without a null check.
            if (market != null) {
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Markt bearbeiten")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Markt umbenennen") },
                            onClick = {
                                menu = false
                                marketName = market.name
                                renameDialog = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Angebote leeren (neue Woche)") },
                            onClick = {
                                menu = false
                                clearDialog = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Markt löschen") },
                            onClick = {
                                menu = false
                                deleteMarketDialog = true
                            },
                        )
                    }
                }
            }
        }

        if (market == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch kein Markt vorhanden. Tippe auf +, um einen anzulegen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Ends only the Column's content. The dialogs after the Column are still composed, so
            // the add-market dialog can open from this empty state.
            return@Column
        }

        // Eingabepanel: Produkt, Preis, Sprache.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactTextField(
                value = product,
                onValueChange = { product = it },
                placeholder = "Produkt",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { priceFocus.requestFocus() }),
            )
            CompactTextField(
                value = price,
                onValueChange = { price = it },
                placeholder = "Preis €",
                modifier = Modifier.padding(start = 8.dp).width(96.dp).focusRequester(priceFocus),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { addTyped() }),
            )
            IconButton(onClick = { startSpeech() }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Mic, contentDescription = "Produkt und Preis diktieren")
            }
            IconButton(onClick = { addTyped() }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Add, contentDescription = "Angebot hinzufügen")
            }
        }

        // An empty list still shows the input row above it, so the first offer can be entered
        // here.
        if (offers.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch keine Angebote bei ${market.name}.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }

        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            items(offers, key = { it.id }) { o ->
                ListItem(
                    headlineContent = { Text(o.product) },
                    supportingContent = {
                        Text("KW ${weekOf(o.createdAt)}" + if (o.price != null) "" else " · Preis unbekannt")
                    },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (o.price != null) "%.2f €".format(o.price) else "–",
                                style = MaterialTheme.typography.titleSmall)
                            // The edit fields are filled before editing is set, so the dialog
                            // opens with the offer's current values.
                            IconButton(onClick = {
                                editProduct = o.product
                                editPrice = priceInput(o.price)
                                editing = o
                            }) { Icon(Icons.Default.Edit, contentDescription = "Bearbeiten") }
                            IconButton(onClick = AddToShopping(o, market, vm)) {
                                Icon(Icons.Default.AddShoppingCart, contentDescription = "Auf die Einkaufsliste")
                            }
                            IconButton(onClick = DeleteOffer(vm, o)) {
                                Icon(Icons.Default.Delete, contentDescription = "Löschen")
                            }
                        }
                    },
                )
            }
        }
    }

    // Markt anlegen / umbenennen.
    if (addMarketDialog || renameDialog) {
        // One dialog serves both actions, and renameDialog decides which one. A new market is
        // selected through the callback passed to addMarket once its id is known.
        AlertDialog(
            onDismissRequest = { addMarketDialog = false; renameDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (renameDialog && market != null) vm.renameMarket(market.id, marketName)
                        else vm.addMarket(marketName) { id -> vm.selectedMarketId = id }
                        addMarketDialog = false; renameDialog = false
                    },
                    enabled = marketName.isNotBlank(),
                ) { Text("Speichern") }
            },
            dismissButton = {
                TextButton(onClick = { addMarketDialog = false; renameDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text(if (renameDialog) "Markt umbenennen" else "Neuer Markt") },
            text = {
                OutlinedTextField(
                    value = marketName, onValueChange = { marketName = it },
                    label = { Text("Marktname") }, singleLine = true,
                )
            },
        )
    }

    // The market != null guard also closes this dialog if the market list becomes empty while the
    // flag is set.
    if (deleteMarketDialog && market != null) {
        AlertDialog(
            onDismissRequest = { deleteMarketDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteMarket(market.id)
                    deleteMarketDialog = false
                }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { deleteMarketDialog = false }) { Text("Abbrechen") }
            },
            title = { Text("Markt löschen") },
            text = { Text("„${market.name}“ und alle zugehörigen Angebote werden gelöscht.") },
        )
    }

    // Bestätigung vor dem Leerräumen der Angebote eines Markts.
    if (clearDialog && market != null) {
        AlertDialog(
            onDismissRequest = { clearDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.clearOffers(market.id)
                    clearDialog = false
                }) { Text("Leeren") }
            },
            dismissButton = {
                TextButton(onClick = { clearDialog = false }) { Text("Abbrechen") }
            },
            title = { Text("Angebote leeren") },
            text = { Text("Alle Angebote bei ${market.name} werden gelöscht, zum Beispiel für eine neue Woche.") },
        )
    }

    // Copied into a local val so the smart cast to non-null holds inside the dialog's lambdas.
    val o = editing
    if (o != null) {
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.updateOffer(o.copy(
                            product = editProduct.trim(),
                            price = Amounts.parse(editPrice),
                        ))
                        editing = null
                    },
                    enabled = editProduct.isNotBlank(),
                ) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Abbrechen") } },
            title = { Text("Angebot bearbeiten") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = editProduct, onValueChange = { editProduct = it },
                        label = { Text("Produkt") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = editPrice, onValueChange = { editPrice = it },
                        label = { Text("Preis") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // Spracheingabe: Ergebnis prüfen/korrigieren, dann als Angebote anlegen.
    if (voiceDialog && market != null) {
        AlertDialog(
            onDismissRequest = { voiceDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val lines = voiceText.lines()
                        .filter { it.isNotBlank() }
                        .flatMap { OfferParser.parse(it) }
                    if (lines.isNotEmpty()) vm.addOffers(market.id, lines)
                    voiceText = ""
                    voiceDialog = false
                }) { Text("Angebote anlegen") }
            },
            dismissButton = {
                TextButton(onClick = { voiceText = ""; voiceDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Angebote prüfen – ${market.name}") },
            text = {
                Column {
                    Text(
                        "Ein Angebot pro Zeile, z. B. „Butter – 1,79 €“. " +
                        "Du kannst den Text korrigieren oder weitere Angebote diktieren. " +
                        "Tipp: erst das Produkt, dann den Preis sagen.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = voiceText,
                        onValueChange = { voiceText = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        minLines = 6,
                    )
                    // Launches recognition again. The callback appends its result to voiceText and
                    // leaves this dialog open.
                    TextButton(onClick = { startSpeech() }) {
                        Icon(Icons.Default.Mic, contentDescription = null)
                        Text("Weiteres Angebot diktieren", Modifier.padding(start = 4.dp))
                    }
                }
            },
        )
    }
}
