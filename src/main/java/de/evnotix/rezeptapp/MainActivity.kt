package de.evnotix.rezeptapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    companion object { const val EXTRA_OPEN_OFFERS = "open_offers" }
    private val vm: RecipeViewModel by viewModels()
    /**
     * Holds the items and file name between launching the save dialog and its result. writePdf
     * does nothing when this is null.
     */
    private var pendingPdf: Pair<List<Pair<Recipe, Double>>, String>? = null

    /**
     * Pickers filter by MIME type, so a zip file that a provider reports only as octet-stream
     * would otherwise not be selectable.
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
    private var mergeSource: Uri? = null
    private val pickMergeSource = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            mergeSource = uri
            createMerged.launch("RezeptApp-Backup-zusammengefuehrt-${java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.GERMANY).format(java.util.Date())}.zip")
        }
    }

    // Zieldatei wählen, danach wird das PDF hineingeschrieben
    private val createPdf = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri -> uri?.let { writePdf(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        // Runs before setContent, so the offers flags are already set when the UI is first
        // composed.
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
        if (i?.getBooleanExtra(EXTRA_OPEN_OFFERS, false) == true) {
            // Removed so that the same intent, if it is handled again, does not reopen the offers.
            i.removeExtra(EXTRA_OPEN_OFFERS)      // nur einmal verarbeiten
            vm.shoppingSection = 0
            vm.openOffersEvent = true
        }
        if (i?.action != Intent.ACTION_SEND) return
        if (i?.type?.startsWith("text/") != true) return
        val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return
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
        val p = pendingPdf ?: return
        vm.bg {
            contentResolver.openOutputStream(uri)?.use { PdfExporter.render(this, p.first, it) }
            vm.toast("PDF gespeichert")
        }
    }

    private fun sharePdf(items: List<Pair<Recipe, Double>>, name: String) {
        vm.bg {
            val file = PdfExporter.toCacheFile(this, items, name).first
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )
            // The chooser is started through runOnUiThread, so it runs on the main thread whatever
            // thread the bg block uses.
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this grant the receiving app cannot read the FileProvider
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
            // Only the cache file name goes through safeName. The print job keeps the unmodified
            // name, and the page count is passed on to the adapter.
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
            contentResolver.openOutputStream(uri)?.use { Backup.export(this, vm.db, it) }
            vm.toast("Datenbank exportiert")
        }
    }

    private fun readBackups(uris: List<Uri>, replace: Boolean) {
        vm.bg {
            var added = 0; var skipped = 0; var failed = 0
            // Each file is imported on its own. An exception only increases failed, and counts
            // from earlier files are kept. A file whose stream opens as null is counted nowhere.
            for (uri in uris) {
                try {
                    contentResolver.openInputStream(uri)?.use {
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
            // Stays null if either stream could not be opened, and then no toast is shown.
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
