/*
 * Drives the categories screen through the real MainActivity: it creates a category, renames one,
 * merges by renaming onto an existing name and deletes one. After each step it checks both the
 * visible texts and the recipes' category fields on the view model.
 */
package de.evnotix.rezeptapp

import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class CategoriesScreenTest {
    private val ui by lazy { ComposeDriver(MainActivity::class.java) }

    @After fun tearDown() = ui.close()

    @Test fun addRenameMergeDelete() {
        val vm = ViewModelProvider(ui.activity)[RecipeViewModel::class.java]
        // The category is stored with spaces, yet the later steps find it by the name
        // "Vorspeisen".
        vm.db.saveRecipe(Recipe(title = "Bruschetta", category = " Vorspeisen "))   // typed with spaces
        vm.db.saveRecipe(Recipe(title = "Gulasch", category = "Hauptgerichte"))
        // The recipes were written to vm.db directly, so the view model only shows them after
        // reload.
        vm.reload()
        ui.click("Mehr"); ui.click("Kategorien")

        ui.click("Kategorie anlegen"); ui.type("Name", "Kuchen"); ui.click("Speichern")
        ui.waitUntil("Kuchen angelegt") { ui.exists("Kuchen") }
        // A new category is expected at the end of vm.categories.
        assertEquals("Kuchen", vm.categories.last())

        ui.click("Vorspeisen umbenennen"); ui.type("Name", "Antipasti"); ui.click("Speichern")
        ui.waitUntil("umbenannt") { ui.exists("Antipasti") && !ui.exists("Vorspeisen") }
        assertEquals("Antipasti", vm.recipes.single { it.title == "Bruschetta" }.category)

        ui.click("Antipasti umbenennen"); ui.type("Name", "Hauptgerichte")
        // The merge warning shows as soon as the typed name matches an existing category, before
        // saving.
        assertTrue(ui.exists("„Hauptgerichte“ gibt es schon – beide werden zusammengeführt."))
        ui.click("Speichern")
        ui.waitUntil("zusammengeführt") { !ui.exists("Antipasti") }
        assertEquals(listOf("Hauptgerichte", "Hauptgerichte"), vm.recipes.map { it.category })
        assertTrue(ui.exists("2 Rezepte"))

        ui.click("Hauptgerichte löschen"); ui.click("Löschen")
        ui.waitUntil("gelöscht") { !ui.exists("Hauptgerichte") }
        // Deleting a category leaves its recipes with an empty category.
        assertEquals(listOf("", ""), vm.recipes.map { it.category })

        ui.click("Zurück"); ui.click("Rezepte")
        // The Rezepte tab is expected to show "Beilagen" but none of the removed or merged names.
        assertTrue(ui.exists("Beilagen"))
        assertFalse(ui.exists("Hauptgerichte") || ui.exists("Vorspeisen") || ui.exists("Antipasti"))
    }
}
