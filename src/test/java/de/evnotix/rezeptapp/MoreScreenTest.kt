/*
 * Tests the Mehr tab's backup, restore, merge and cookbook PDF actions end to end. Data is seeded
 * directly through vm.db and reloaded; each action then opens a document picker, which pick
 * answers with temporary files whose streams are registered on Robolectric's content resolver.
 * Results are checked by toast text, by reading the written ZIP or PDF, and by the view model's
 * lists after a restore.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.zip.ZipFile
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class MoreScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ui by lazy { ComposeDriver(MainActivity::class.java) }
    private val vm by lazy { ViewModelProvider(ui.activity)[RecipeViewModel::class.java] }

    @After fun tearDown() = ui.close()

    /** Delivers the device's document picker result (one or more files). */
    private fun pick(vararg files: File) {
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        // The provider's streams (Robolectric's file:// path needs java.io opened to reflection).
        val uris = files.map { f ->
            Uri.fromFile(f).also { u ->
                shadowOf(ui.activity.contentResolver).registerInputStreamSupplier(u) { f.inputStream() }
                shadowOf(ui.activity.contentResolver).registerOutputStreamSupplier(u) { f.outputStream() }
            }
        }
        // The first URI is set as data and also heads the ClipData, whose further items are the
        // other files.
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * The expected toast doubles as the wait for the background work behind it.
     */
    private fun toast(text: String) = ui.waitUntil(text) { ShadowToast.getTextOfLatestToast() == text }

    /** A recipe with photo, a shopping item and an offer, then "Sicherung erstellen" on the Mehr tab. */
    private fun backup(): File {
        // The image is written straight into ImageStore's directory, creating it first, and the
        // recipe refers to it by file name.
        ImageStore.file(ui.activity, "foto.jpg").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
        vm.db.saveRecipe(Recipe(title = "Apfelkuchen", category = "Backwerk", image = "foto.jpg"))
        vm.db.addShopping("Mehl")
        vm.db.addOffer(vm.db.addMarket("Aldi"), "Butter", 1.99)
        vm.reload()
        ui.click("Mehr"); ui.click("Sicherung erstellen")
        val f = tmp.newFile("backup.zip")
        pick(f); toast("Datenbank exportiert")
        return f
    }

    @Test fun backupRoundTrip() {
        val f = backup()
        // The archive holds the JSON data plus each referenced image under images/.
        ZipFile(f).use { z -> assertEquals(setOf("backup.json", "images/foto.jpg"), z.entries().toList().map { it.name }.toSet()) }
        vm.db.clearAll(); ImageStore.file(ui.activity, "foto.jpg").delete()
        // This extra item must be gone after the restore, which shows that restoring replaces the
        // shopping list.
        vm.db.addShopping("Zucker"); vm.reload() // restoring replaces it
        ui.waitUntil("geleert") { vm.recipes.isEmpty() && vm.markets.isEmpty() }

        ui.click("Sicherung wiederherstellen"); ui.click("Wiederherstellen")
        // One recipe imported, none skipped, because the database was emptied before.
        pick(f); toast("1 Rezepte importiert, 0 identische übersprungen")
        assertEquals(listOf("Apfelkuchen"), vm.recipes.map { it.title })
        assertTrue("Backwerk" in vm.categories)
        assertEquals(listOf("Mehl"), vm.shopping.map { it.text })
        val aldi = vm.markets.single { it.name == "Aldi" }
        assertEquals(listOf("Butter" to 1.99), vm.offers.filter { it.marketId == aldi.id }.map { it.product to it.price })
        assertArrayEquals(byteArrayOf(1, 2, 3), ImageStore.file(ui.activity, "foto.jpg").readBytes())
    }

    @Test fun addingSameBackupSkipsItAndNoBackupIsUnreadable() {
        val f = backup()
        val junk = tmp.newFile("notiz.zip").apply { writeText("keine Sicherung") }
        ui.click("Rezepte aus Sicherungen hinzufügen")
        // In one pick, the backup's recipe matches the stored one and is skipped, and the text
        // file is not a readable backup.
        pick(f, junk); toast("0 Rezepte importiert, 1 identische übersprungen, 1 Datei(en) nicht lesbar")
        assertEquals(1, vm.recipes.size)
    }

    @Test fun mergedBackupHoldsEachRecipeOnce() {
        val f = backup()
        vm.db.saveRecipe(Recipe(title = "Brot"))
        ui.click("Zusammengeführte Sicherung erstellen")
        // This action asks for two files in turn: first the backup to merge, then where to write
        // the result.
        pick(f) // the existing backup, then the file to write
        val merged = tmp.newFile("merged.zip")
        // Brot is the one new recipe; Apfelkuchen is in both and is written once.
        pick(merged); toast("Zusammengeführt: 1 neue Rezepte, 1 identische nicht doppelt übernommen")
        ZipFile(merged).use { z ->
            val recipes = JSONObject(z.getInputStream(z.getEntry("backup.json")).readBytes().decodeToString()).getJSONArray("recipes")
            assertEquals(listOf("Apfelkuchen", "Brot"), (0 until recipes.length()).map { recipes.getJSONObject(it).getString("title") })
            assertTrue(z.getEntry("images/foto.jpg") != null)
        }
    }

    @Test fun cookbookPdf() {
        ui.click("Mehr"); ui.click("Kochbuch als PDF speichern")
        // With no recipes only a toast appears, and no picker is launched.
        toast("Noch keine Rezepte für ein Kochbuch")
        assertNull(shadowOf(ui.activity).nextStartedActivityForResult)

        vm.db.saveRecipe(Recipe(title = "Brot")); vm.db.saveRecipe(Recipe(title = "Suppe")); vm.reload()
        ui.waitUntil("Rezepte geladen") { vm.recipes.size == 2 }
        ui.click("Kochbuch als PDF speichern")
        val pdf = tmp.newFile("Kochbuch.pdf")
        pick(pdf); toast("PDF gespeichert")
        // A cover page plus one per recipe: 1 + 2 = 3.
        assertEquals(3, Loader.loadPDF(pdf).use { it.numberOfPages }) // cover + Brot + Suppe
    }
}
