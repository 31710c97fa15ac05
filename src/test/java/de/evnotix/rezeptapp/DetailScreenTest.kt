/*
 * Drives the recipe detail screen of a Robolectric MainActivity through ComposeDriver, checking
 * both the screen texts and RecipeViewModel's lists. Each test first stores a recipe and taps it
 * in the list, so the detail always shows a saved recipe with a real id. The tests cover portion
 * scaling, the shopping list, rating and favourite, duplicating and deleting with their photo
 * files, and the share, save and print actions, whose intents Robolectric's activity shadow
 * captures.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class DetailScreenTest {
    /**
     * Lazy: the first test line that touches ui or vm launches the activity, and vm is looked up
     * on that same activity.
     */
    private val ui by lazy { ComposeDriver(MainActivity::class.java) }
    private val vm by lazy { ViewModelProvider(ui.activity)[RecipeViewModel::class.java] }

    @After fun tearDown() = ui.close()

    private val pancakes = Recipe(
        title = "Pfannkuchen", servings = 4, ingredients = listOf(
            Ingredient(0.0, "", "Teig:"), Ingredient(200.0, "g", "Mehl"), Ingredient(1.5, "l", "Milch")),
        instructions = "Verrühren.\n\nAusbacken.",
    )

    /** Saves [r] through the view model, as the editor does, and opens it from the list. */
    private fun open(r: Recipe): Recipe {
        // The save callback delivers the new id, and 0 means not yet saved, so the wait needs both
        // the id and the title in the list before tapping it.
        var id = 0L
        vm.save(r) { id = it }
        ui.waitUntil("saved") { id != 0L && ui.exists(r.title) }
        ui.click(r.title)
        return vm.recipes.first { it.id == id }
    }

    /**
     * Walks the view tree depth first and is true as soon as any view has keepScreenOn set.
     */
    private fun screenOn(v: View): Boolean =
        v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { screenOn(v.getChildAt(it)) })

    @Test fun detailScalesPortionsAndFillsTheShoppingList() {
        val r = open(pancakes)
        // At 4 servings the amounts show as stored, with 1.5 written as 1½; the message argument
        // dumps all texts on failure.
        assertTrue(ui.texts().toString(), ui.exists("4 Portionen") && ui.exists("200 g Mehl") && ui.exists("1½ l Milch"))
        assertTrue(ui.exists("Teig:") && ui.exists("1.") && ui.exists("Ausbacken."))
        assertTrue("screen kept on", screenOn(ui.activity.window.decorView))
        // Four taps from 4 reach 8 servings, doubling each amount: 200 g to 400 g and 1.5 l to 3
        // l.
        repeat(4) { ui.click("Mehr Portionen") }
        assertTrue(ui.texts().toString(), ui.exists("400 g Mehl") && ui.exists("3 l Milch"))
        // Six taps down from 8 reach 2 servings, half the original: 1.5 l becomes 0.75 l, shown as
        // 750 ml.
        repeat(6) { ui.click("Weniger Portionen") }
        assertTrue(ui.texts().toString(), ui.exists("2 Portionen") && ui.exists("750 ml Milch"))

        // Only two entries arrive, the amounts for 2 servings, so the heading row with amount 0 is
        // not added; sorting makes the check independent of insertion order.
        ui.click("Mehr"); ui.click("Zur Einkaufsliste")
        ui.waitUntil("shopping") { vm.shopping.size == 2 }
        assertEquals(listOf("100 g Mehl", "750 ml Milch"), vm.shopping.map { it.text }.sorted())

        ui.click("4 Sterne")
        ui.waitUntil("rated") { vm.recipes.first { it.id == r.id }.rating == 4 }
        ui.idle(100)                                 // the heart acts on the recomposed recipe
        ui.click("Favorit")
        // Rating and favourite are checked together, so setting the heart is seen not to reset the
        // stored rating.
        ui.waitUntil("favourite") { vm.recipes.first { it.id == r.id }.let { it.rating == 4 && it.favorite } }
        ui.click("Zurück")
        assertFalse("screen released", screenOn(ui.activity.window.decorView))
    }

    @Test fun duplicateGetsItsOwnPhotoAndDeleteAsksFirst() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val photo = ImageStore.importFromBytes(ui.activity, png)!!
        open(pancakes.copy(image = photo))

        ui.click("Mehr"); ui.click("Duplizieren")
        ui.waitUntil("copy opens") { ui.exists("Pfannkuchen (Kopie)") }
        val copy = vm.recipes.first { it.title == "Pfannkuchen (Kopie)" }
        // The duplicate gets its own image file, which exists, so deleting one recipe later cannot
        // remove the other's photo.
        assertNotEquals(photo, copy.image)
        assertTrue(ImageStore.file(ui.activity, copy.image!!).isFile)

        ui.click("Mehr"); ui.click("Löschen")
        // The first tap only opens the confirmation dialog; both recipes are still stored, and the
        // dialog's confirm button carries the same label.
        assertTrue("asks first", ui.exists("Rezept löschen?") && vm.recipes.size == 2)
        ui.click("Löschen")
        ui.waitUntil("back on the original") { vm.recipes.size == 1 && ui.exists("Pfannkuchen") && !ui.exists("Pfannkuchen (Kopie)") }
        assertTrue("still on its detail", ui.exists("Bearbeiten"))
        // The copy's photo file is removed with it while the original's remains.
        assertFalse(ImageStore.file(ui.activity, copy.image!!).exists())
        assertTrue(ImageStore.file(ui.activity, photo).isFile)
    }

    @Test fun shareTextAndPdfSaveSharePrintReachTheActivity() {
        open(pancakes)
        val a = shadowOf(ui.activity)

        ui.click("Mehr"); ui.click("Als Text teilen")
        // Sharing wraps the send intent in a chooser, so the real intent is the chooser's
        // EXTRA_INTENT.
        val text = a.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Pfannkuchen", text.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.contains("- 200 g Mehl"))

        ui.click("Mehr"); ui.click("PDF teilen")
        ui.waitUntil("share chooser") { a.peekNextStartedActivity() != null }
        val pdf = a.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://de.evnotix.rezeptapp.fileprovider/pdf/Pfannkuchen.pdf",
            pdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        ui.click("Mehr"); ui.click("PDF speichern")
        // Answering the document picker with a file URI in the cache makes the app write the PDF
        // there.
        val picker = a.nextStartedActivityForResult
        assertEquals("Pfannkuchen.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(ui.activity.cacheDir, "saved.pdf")
        a.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        ui.waitUntil("pdf written") { ShadowToast.getTextOfLatestToast() == "PDF gespeichert" }
        Loader.loadPDF(out).use {
            assertEquals("the recipe's page", 1, it.numberOfPages)
            val page = PDFRenderer(it).renderImage(0)
            // PDFBox renders to ARGB, where opaque white is -1, so any other pixel proves
            // something was drawn.
            assertTrue("page not blank", (0 until page.height).any { y -> (0 until page.width).any { x -> page.getRGB(x, y) != -1 } })
        }

        // Deleted first, so a non-zero length afterwards shows this print run wrote the file.
        val printFile = File(ui.activity.cacheDir, "pdf/Pfannkuchen.pdf").apply { delete() }
        ui.click("Mehr"); ui.click("PDF drucken")
        // The io thread runs in order: once this marker is back, the print job has been handed on.
        var handedOn = false
        vm.bg { vm.post { handedOn = true } }
        ui.waitUntil("print") { handedOn }
        assertTrue(printFile.length() > 0)
        assertEquals("no error toast", "PDF gespeichert", ShadowToast.getTextOfLatestToast())
    }
}
