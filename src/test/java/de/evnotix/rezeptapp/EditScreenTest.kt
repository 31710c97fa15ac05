/*
 * Drives the recipe editor through ComposeDriver and checks what RecipeViewModel and the database
 * hold afterwards. Picker and speech results are faked by answering the activity's latest
 * start-for-result. The photo tests count the files in ImageStore's directory to see which picked
 * images survive saving or cancelling.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class EditScreenTest {
    private lateinit var ui: ComposeDriver<MainActivity>
    /**
     * A getter, so each access asks ViewModelProvider for the activity's view model; it is valid
     * only after setUp has created the driver.
     */
    private val vm get() = ViewModelProvider(ui.activity)[RecipeViewModel::class.java]

    @Before fun setUp() { ui = ComposeDriver(MainActivity::class.java) }
    @After fun tearDown() = ui.close()

    private fun openEditor() {
        ui.click("Neues Rezept")
        ui.click("Leeres Rezept anlegen")
    }

    /** Delivers the result of the device's picker or recognizer to the app's latest launch. */
    private fun deliver(data: Intent) {
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        ui.idle(300)
    }

    @Test
    fun newRecipeWithRowsAndPastedListIsSavedAndShown() {
        openEditor()
        ui.type("Titel", "Pfannkuchen")
        ui.click("Kategorie wählen")
        ui.click("Neue Kategorie …")
        ui.type("", "Frühstück")          // the dialog's name field
        ui.click("Anlegen")
        ui.type("Portionen", "2")
        ui.click("Anspruchsvoll")
        ui.click("5 Sterne")
        ui.type("Menge", "500")
        ui.click("Einheit wählen")
        ui.click("g")
        ui.type("Zutat", "Mehl")
        ui.click("Liste einfügen")
        // The pasted text holds one ingredient per line, each split into amount, unit and name.
        ui.type("", "2 Eier\n1 Prise Salz")
        ui.click("Zur Liste hinzufügen")
        ui.type("Zubereitung", "Verrühren")
        ui.click("Speichern")

        ui.waitUntil("saved recipe") { vm.recipes.any { it.title == "Pfannkuchen" } }
        val r = vm.recipes.single()
        // The typed row comes first, then the pasted lines in order; "2 Eier" has no unit, so its
        // unit is empty, while "1 Prise Salz" keeps Prise as its unit.
        assertEquals(listOf(Ingredient(500.0, "g", "Mehl"), Ingredient(2.0, "", "Eier"), Ingredient(1.0, "Prise", "Salz")), r.ingredients)
        // Tapping "Anspruchsvoll" is expected to store difficulty 2.
        assertEquals(listOf("Frühstück", "2", "2", "5", "Verrühren"),
            listOf(r.category, "${r.servings}", "${r.difficulty}", "${r.rating}", r.instructions))
        assertTrue(vm.categories.contains("Frühstück"))
        ui.waitUntil("detail") { ui.exists("500 g Mehl") && ui.exists("Pfannkuchen") }
    }

    @Test
    fun dictatedIngredientsBecomeRows() {
        openEditor()
        ui.click("Diktieren")
        // The recognizer's text arrives in EXTRA_RESULTS; the comma-separated phrase becomes two
        // lines in the paste field.
        deliver(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("200 Gramm Mehl, 2 Eier")))
        assertTrue(ui.exists("200 Gramm Mehl\n2 Eier"))
        ui.click("Zur Liste hinzufügen")
        // The spoken unit "Gramm" ends up as g in the row.
        assertTrue(listOf("200", "g", "Mehl", "2", "Eier").all { ui.exists(it) })
    }

    @Test
    fun blankTitleIsRefused() {
        openEditor()
        ui.type("Zutat", "Mehl")
        ui.click("Speichern")
        // Without a title only the toast appears, and the editor stays open with nothing stored.
        assertEquals("Bitte einen Titel eingeben", ShadowToast.getTextOfLatestToast())
        ui.idle(300)
        assertTrue(ui.exists("Neues Rezept") && vm.recipes.isEmpty())
    }

    /**
     * Writes the bytes decoded from a fixed Base64 string into the cache, as the file the photo
     * picker returns.
     */
    private fun png() = File(ui.activity.cacheDir, "p.png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
    }

    @Test
    fun cancelKeepsTheRecipeAndDropsTheNewPhoto() {
        // Saved with a category, so the test can check that cancelling also drops the category
        // change.
        vm.save(Recipe(title = "Brot", category = "Suppen")) {}
        ui.waitUntil("saved") { ui.exists("Brot") }
        ui.click("Brot"); ui.click("Bearbeiten")
        ui.type("Brot", "Zopf")
        ui.click("Suppen"); ui.click("Keine Kategorie")
        ui.click("Foto wählen"); deliver(Intent().setData(Uri.fromFile(png())))
        ui.waitUntil("photo picked") { ImageStore.dir(ui.activity).list()!!.size == 1 }
        ui.click("Abbrechen")
        ui.waitUntil("back on the detail") { ui.exists("Bearbeiten") }
        // A fresh RecipeDb reads the stored rows, showing the title and category edits were not
        // written.
        assertEquals(listOf("Brot" to "Suppen"), RecipeDb(ui.activity).allRecipes().map { it.title to it.category })
        // The photo picked during the edit is deleted on cancel, leaving the directory empty.
        assertTrue(ImageStore.dir(ui.activity).list()!!.isEmpty())
    }

    @Test
    fun changedPhotoKeepsOnlyTheSavedFile() {
        val png = png()
        openEditor()
        ui.type("Titel", "Brot")
        repeat(2) {
            ui.click(if (it == 0) "Foto wählen" else "Foto ändern")
            deliver(Intent().setData(Uri.fromFile(png)))
            // Each pick copies the file into ImageStore, so the count grows to 1 and then 2, and
            // the button reads "Foto ändern" once a photo is set.
            ui.waitUntil("photo ${it + 1}") { ImageStore.dir(ui.activity).list()!!.size == it + 1 && ui.exists("Foto ändern") }
        }
        ui.click("Speichern")
        ui.waitUntil("saved") { vm.recipes.isNotEmpty() }
        // After saving, only the file named in the stored recipe remains; the first pick's file is
        // removed.
        ui.waitUntil("unused photo deleted") { ImageStore.dir(ui.activity).list()!!.toList() == listOf(vm.recipes[0].image) }
    }
}
