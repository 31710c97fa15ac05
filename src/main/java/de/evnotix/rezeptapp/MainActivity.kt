/*
 * Connects the Compose UI to system document pickers, share and print intents, and backup import
 * and export, and it also hosts the app's screen navigation. The UI calls a lambda in `Actions`.
 * File-based actions first store what they need in a field, such as `pendingPdf` or `mergeSource`,
 * then launch a picker. The picker's result callback reads that field and does the work inside
 * `vm.bg`, reporting back through `vm.toast`. Incoming intents set one-shot flags on the view
 * model, and `RezeptApp` consumes those flags. `RezeptApp` renders the last entry of a `Screen`
 * stack, while `TabsHost` keeps the pager page and the root tab in sync.
 */
package de.evnotix.rezeptapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.mutableStateListOf

class MainActivity : ComponentActivity() {
    companion object { const val EXTRA_OPEN_OFFERS = "open_offers" }
    private val vm: RecipeViewModel by viewModels()
    /**
     * Holds the items and name from `savePdf` until the `CreateDocument` result arrives, because
     * the result callback only receives the chosen `Uri`.
     */
    private var pendingPdf: Pair<List<Pair<Recipe, Double>>, String>? = null

    /**
     * The MIME filter for the open pickers; including `application/octet-stream` also lets the
     * user pick zip files that a provider reports under the generic type.
     */
    private val zipTypes = arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")
    private var restoreReplace = false

    // Vollbackup erstellen
    private val createBackup = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let { writeBackup(it) } }

    // Wiederherstellungsmodus: genau eine Datei
    private val openBackup = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { readBackups(listOf(it), true) } }

    // Hinzufügen: mehrere Dateien möglich
    private val openBackups = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) readBackups(uris, false) }

    // "Zusammengeführte Sicherung" speichern
    private val createMerged = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let { writeMerged(it) } }
    /**
     * The existing backup chosen first in the merge flow; the calls run in the order
     * `pickMergeSource`, then `createMerged`, then `writeMerged`, which reads this field.
     */
    private var mergeSource: Uri? = null
    private val pickMergeSource = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            mergeSource = uri
            // Suggests a target name that carries the current date in `yyyy-MM-dd` form.
            createMerged.launch("RezeptApp-Backup-zusammengefuehrt-${java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.GERMANY).format(java.util.Date())}.zip")
        }
    }

    // Zieldatei wählen, danach wird das PDF hineingeschrieben
    private val createPdf = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri -> uri?.let { writePdf(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before `setContent`, so the theme preferences are loaded before the first
        // composition.
        ThemePrefs.load(applicationContext)
        val actions = Actions(
            savePdf = { items, name ->
                pendingPdf = items to name
                createPdf.launch("$name.pdf")
            },
            sharePdf = { items, name -> sharePdf(items, name) },
            printPdf = { items, name -> printPdf(items, name) },
            shareText = { title, text -> shareText(title, text) },
            exportBackup = {
                val stamp = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.GERMANY)
                    .format(java.util.Date())
                createBackup.launch("RezeptApp-Backup-$stamp.zip")
            },
            importBackup = { replace ->
                restoreReplace = replace
                if (replace) openBackup.launch(zipTypes) else openBackups.launch(zipTypes)
            },
            exportMerged = {
                vm.toast("Bitte zuerst die bestehende Sicherung wählen")
                pickMergeSource.launch(zipTypes)
            },
        )
        // Runs before `setContent`, so an `EXTRA_OPEN_OFFERS` request has already set
        // `vm.openOffersEvent` when `RezeptApp` builds its initial stack on the `SHOPPING` tab.
        handleIntent(intent)
        setContent {
            RezeptTheme { AppBackground { RezeptApp(vm, actions) } }
        }
    }

    // App war schon offen – neuen Intent direkt verarbeiten
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Angebote öffnen, falls angefordert; bei "Teilen → RezeptApp" einen Link aus dem
    // geteilten Text holen und sofort importieren.
    private fun handleIntent(i: Intent?) {
        // `i` may be null, so the nullable result is compared with `true`.
        if (i?.getBooleanExtra(EXTRA_OPEN_OFFERS, false) == true) {
            i.removeExtra(EXTRA_OPEN_OFFERS)      // nur einmal verarbeiten
            vm.shoppingSection = 0
            vm.openOffersEvent = true
        }
        if (i?.action != Intent.ACTION_SEND) return
        if (i?.type?.startsWith("text/") != true) return
        val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // Takes the first `http` or `https` match; `\S+` stops only at whitespace, so a comma or
        // period right after the link stays part of the URL.
        val url = Regex("""https?://\S+""").find(text)?.value
        // nur einmal verarbeiten
        i.action = null
        if (url == null) {
            vm.toast("Im geteilten Text wurde kein Link gefunden")
        } else {
            vm.importUrl(url)
        }
    }

    private fun writePdf(uri: Uri) {
        // Without stored items nothing is written; `use` closes the output stream once `render`
        // finishes.
        val p = pendingPdf ?: return
        vm.bg {
            contentResolver.openOutputStream(uri)?.use { PdfExporter.render(this, p.first, it) }
            vm.toast("PDF gespeichert")
        }
    }

    private fun sharePdf(items: List<Pair<Recipe, Double>>, name: String) {
        vm.bg {
            // `toCacheFile` returns a pair; sharing needs only the file, while printing also uses
            // the page count.
            val file = PdfExporter.toCacheFile(this, items, name).first
            // This authority string has to match the `FileProvider` declared for the app,
            // otherwise `getUriForFile` fails.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )
            // The file is built on the background block, and the chooser is then started back on
            // the UI thread.
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this flag the receiving app could not read the `content:`
                            // URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                        "PDF teilen"
                    )
                )
            }
        }
    }

    // Drucken über den Android-Druckdienst
    private fun printPdf(items: List<Pair<Recipe, Double>>, jobName: String) {
        vm.bg {
            // Only the cache file name is passed through `safeName`; the print job keeps the
            // unchanged `jobName`, and the page count goes to the adapter.
            val (file, pages) = PdfExporter.toCacheFile(this, items, PdfExporter.safeName(jobName))
            runOnUiThread {
                val pm = getSystemService(PRINT_SERVICE) as PrintManager
                pm.print(jobName, PdfFilePrintAdapter(file, jobName, pages), null)
            }
        }
    }

    private fun shareText(title: String, text: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                title
            )
        )
    }

    private fun writeBackup(uri: Uri) {
        vm.bg {
            // `Backup.export` writes the zip straight into the stream the user chose.
            contentResolver.openOutputStream(uri)?.use { Backup.export(this, vm.db, it) }
            vm.toast("Datenbank exportiert")
        }
    }

    private fun readBackups(uris: List<Uri>, replace: Boolean) {
        vm.bg {
            // Example: with two files, the first adds 5 and skips 1 and the second throws; the
            // toast then reads "5 Rezepte importiert, 1 identische übersprungen, 1 Datei(en) nicht
            // lesbar".
            var added = 0; var skipped = 0; var failed = 0
            for (uri in uris) {
                // Each file gets its own try block, so one unreadable file does not stop the files
                // after it.
                try {
                    contentResolver.openInputStream(uri)?.use {
                        // `replace` is true only on the single-file path from `openBackup`.
                        Backup.import_(this, vm.db, it, replace).let { r ->
                            added += r.added; skipped += r.skipped
                        }
                    }
                } catch (e: Exception) {
                    failed++ // Datei ausgelassen
                }
            }
            // direkt neu laden
            vm.reloadNow()
            vm.toast(
                "$added Rezepte importiert, $skipped identische übersprungen" +
                    if (failed > 0) ", $failed Datei(en) nicht lesbar" else ""
            )
        }
    }

    private fun writeMerged(uri: Uri) {
        val src = mergeSource ?: return
        vm.bg {
            // Stays null if either stream cannot be opened, and in that case no toast appears.
            var r: Backup.Result? = null
            contentResolver.openInputStream(src)?.use { input ->
                contentResolver.openOutputStream(uri)?.use { output ->
                    r = Backup.exportMerged(this, vm.db, input, output)
                }
            }
            r?.let {
                vm.toast("Zusammengeführt: ${it.added} neue Rezepte, ${it.skipped} identische nicht doppelt übernommen")
            }
        }
    }
}

// ---- Root with app-level back handling ----
@Composable
fun RezeptApp(vm: RecipeViewModel, actions: Actions) {
    // Built with `remember`, so the stack survives recomposition but not activity recreation. A
    // pending offers event makes `SHOPPING` the starting root.
    val stack = remember { mutableStateListOf<Screen>(Screen.Root(if (vm.openOffersEvent) NavTab.SHOPPING else NavTab.HOME)) }
    val current = stack.last()

    // Only intercept back when not already at the Home root; there the
    // event is left to the system.
    val backEnabled = !(stack.size <= 1 && (current as? Screen.Root)?.tab == NavTab.HOME)
    BackHandler(enabled = backEnabled) {
        if (stack.size > 1) stack.pop() else stack.selectTab(NavTab.HOME)
    }

    // One-shot events that open the shopping list / the new-recipe editor.
    // Consume them whenever they turn true.
    LaunchedEffect(vm.openOffersEvent) {
        // Resetting the flag restarts the effect, but the false branch does nothing, so each event
        // opens the tab once.
        if (vm.openOffersEvent) { vm.openOffersEvent = false; stack.selectTab(NavTab.SHOPPING) }
    }
    LaunchedEffect(vm.openDraftEvent) {
        // Unlike `onNew`, this path does not clear `vm.draft`, so the editor opens with the
        // existing draft; id `0L` marks a new recipe.
        if (vm.openDraftEvent) { vm.openDraftEvent = false; stack.push(Screen.Edit(0L)) }
    }

    // Only `selectTab` and the initial value put a `Root` on the stack, and always as the only
    // entry, so a shown `Root` means the stack has size 1.
    when (val s = current) {
        is Screen.Root -> TabsHost(
            vm = vm,
            actions = actions,
            tab = s.tab,
            onTabSettled = { if ((stack[0] as? Screen.Root)?.tab != it) stack[0] = Screen.Root(it) },
            onTabClick = { stack.selectTab(it) },
            onOpen = { stack.push(Screen.Detail(it)) },
            onNew = { vm.draft = null; stack.push(Screen.Edit(0L)) },
            onCategories = { stack.push(Screen.Categories) },
            onColors = { stack.push(Screen.Colors) },
        )

        is Screen.Detail -> DetailScreen(
            vm = vm, id = s.id, actions = actions,
            onBack = { stack.pop() },
            onEdit = { stack.push(Screen.Edit(s.id)) },
            onOpenRecipe = { newId -> stack.push(Screen.Detail(newId)) },
        )

        is Screen.Edit -> EditScreen(
            vm = vm, id = s.id,
            onClose = { vm.draft = null; stack.pop() },
            onSaved = { newId ->
                vm.draft = null
                if (s.id == 0L) { stack.removeAt(stack.lastIndex); stack.push(Screen.Detail(newId)) }
                else stack.pop()
            },
        )

        Screen.Categories -> CategoriesScreen(
            vm = vm,
            onBack = { stack.pop() },
        )

        Screen.Colors -> ColorScreen(
            onBack = { stack.pop() },
        )
    }

    // Drawn after the current screen, so the dialog overlays whichever screen is shown.
    if (vm.showWebImport) WebImportDialog(vm)
}

private fun MutableList<Screen>.push(s: Screen) = add(s)
/**
 * Never removes the last entry, so `stack.last()` always has an element.
 */
private fun MutableList<Screen>.pop() { if (size > 1) removeAt(lastIndex) }
private fun SnapshotStateList<Screen>.selectTab(t: NavTab) {
    // Replace the whole stack with a single root for the tab.
    clear(); add(Screen.Root(t))
}

// ---- Swipeable top-level tabs ----
@Composable
fun TabsHost(
    vm: RecipeViewModel,
    actions: Actions,
    tab: NavTab,
    onTabSettled: (NavTab) -> Unit,
    onTabClick: (NavTab) -> Unit,
    onOpen: (Long) -> Unit,
    onNew: () -> Unit,
    onCategories: () -> Unit,
    onColors: () -> Unit,
) {
    val tabs = NavTab.values()
    // Pages are the `NavTab` values in ordinal order, so a page index and a tab ordinal are
    // interchangeable.
    val pagerState = rememberPagerState(initialPage = tab.ordinal) { tabs.size }

    // Follow tab changes made from outside the pager.
    LaunchedEffect(tab) {
        // Scrolls only when the page differs; this keeps it from fighting the settled-page report
        // that triggered the tab change.
        if (pagerState.currentPage != tab.ordinal) pagerState.animateScrollToPage(tab.ordinal)
    }
    // Report the page once a swipe has settled.
    LaunchedEffect(pagerState) {
        // `snapshotFlow` emits the settled page, including its current value, and emits again only
        // when it changes; mid-swipe pages are not reported.
        snapshotFlow { pagerState.settledPage }.collect { onTabSettled(tabs[it]) }
    }

    Scaffold(
        bottomBar = { BottomTabs(tabs[pagerState.currentPage], { onTabClick(it) }) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding()),
        ) { page ->
            when (tabs[page]) {
                // `HOME` and `FAVORITES` share `RecipeListScreen` and differ in the boolean; only
                // `HOME` gets `onNew`, and the trailing `{}` lambdas do nothing.
                NavTab.HOME -> RecipeListScreen(vm, false, onOpen, onNew, {})
                NavTab.FAVORITES -> RecipeListScreen(vm, true, onOpen, {}, {})
                NavTab.SHOPPING -> ShoppingScreen(vm, actions, {})
                NavTab.MORE -> MoreScreen(vm, actions, onCategories, onColors, {})
            }
        }
    }
}
