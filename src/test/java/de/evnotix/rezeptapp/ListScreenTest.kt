/*
 * Checks the recipe list: search, category chips, sorting and favourites on three seeded recipes,
 * and reordering category chips by long-press drag. Recipes go in through RecipeViewModel.save,
 * and the test waits until all three are loaded before reading the screen.
 */
package de.evnotix.rezeptapp

import androidx.compose.ui.geometry.Offset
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
class ListScreenTest {
    private val ui by lazy { ComposeDriver(MainActivity::class.java) }
    private val vm by lazy { ViewModelProvider(ui.activity)[RecipeViewModel::class.java] }

    @After fun tearDown() = ui.close()

    private fun seed() {
        listOf(
            Recipe(title = "Apfelkuchen", category = "Kuchen & Torten", rating = 2, prepMinutes = 50,
                ingredients = listOf(Ingredient(3.0, "", "Äpfel"))),
            Recipe(title = "Brot", category = "Brot & Brötchen", rating = 5, prepMinutes = 90, notes = "knusprig"),
            Recipe(title = "Zwiebelsuppe", category = "Suppen", rating = 3, prepMinutes = 20),
        ).forEach { vm.save(it) {} }
        ui.waitUntil("three recipes") { vm.recipes.size == 3 }
    }

    /**
     * Keeps only the seeded titles from the screen texts, in on-screen order, so the assertions
     * read the card order.
     */
    private fun titles() = ui.texts().filter { it in setOf("Apfelkuchen", "Brot", "Zwiebelsuppe") }

    @Test fun searchChipsSortAndFavourites() {
        seed()
        assertEquals(listOf("Apfelkuchen", "Brot", "Zwiebelsuppe"), titles())
        // The lowercase query finds the ingredient "Äpfel", so search covers ingredient names
        // without regard to that case difference.
        ui.type("Suchen …", "äpfel")            // ingredient name
        assertEquals(listOf("Apfelkuchen"), titles())
        ui.type("äpfel", "knusprig")         // notes
        assertEquals(listOf("Brot"), titles())
        ui.type("knusprig", "nichts")
        assertTrue(ui.exists("Keine Treffer."))
        ui.type("nichts", "")
        ui.click("Suppen")
        assertEquals(listOf("Zwiebelsuppe"), titles())
        ui.click("Alle")
        ui.click("Sortierung: Titel"); ui.click("Bewertung")
        // Rating sorts highest first: 5, 3, 2.
        assertEquals(listOf("Brot", "Zwiebelsuppe", "Apfelkuchen"), titles())
        ui.click("Sortierung: Bewertung"); ui.click("Zeit")
        // Time sorts by prepMinutes, shortest first: 20, 50, 90.
        assertEquals(listOf("Zwiebelsuppe", "Apfelkuchen", "Brot"), titles())

        ui.click("Favorit")                      // the last card's heart: Brot
        ui.waitUntil("favourite saved") { vm.recipes.any { it.favorite } }
        assertEquals("Brot", vm.recipes.single { it.favorite }.title)
        ui.click("Favoriten")
        assertEquals(listOf("Brot"), titles())
    }

    @Test fun longPressDragReordersCategoryChips() {
        ui.waitUntil("categories") { vm.categories.isNotEmpty() }
        val first = vm.categories[0]
        val start = ui.center(first)
        // Nine points 40 px apart drag the chip 320 px right after a 700 ms hold, which moves the
        // first category to index 1.
        ui.touch(first, (0..8).map { start + Offset(40f * it, 0f) }, durationMs = 300, holdMs = 700)
        ui.waitUntil("order saved") { vm.categories[0] != first }
        assertEquals(first, vm.categories[1])
        // A fresh RecipeDb no longer returns the old first category, so the new order is in the
        // database.
        assertFalse(RecipeDb(ui.activity).categories()[0] == first)
        // The saved order comes back as a new list; a second drag still moves the chip, two places on.
        val again = ui.center(first)
        // Eleven points cover 400 px, which the test expects to land the chip at index 3.
        ui.touch(first, (0..10).map { again + Offset(40f * it, 0f) }, durationMs = 300, holdMs = 700)
        ui.waitUntil("moved twice") { vm.categories.indexOf(first) != 1 }
        assertEquals(3, vm.categories.indexOf(first))
    }
}
