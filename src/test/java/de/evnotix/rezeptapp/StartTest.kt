/*
 * Checks MainActivity's launch state and tab navigation: the tab labels, the empty recipe list,
 * switching by tap and swipe, and where the back key leads.
 */
package de.evnotix.rezeptapp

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
class StartTest {
    private val ui by lazy { ComposeDriver(MainActivity::class.java) }

    @After fun tearDown() = ui.close()

    @Test fun opensOnRecipesWithFourTabs() {
        NavTab.values().forEach { assertTrue(it.label, ui.exists(it.label)) }
        assertTrue(ui.exists("Mustermanns RezeptApp"))
        assertTrue(ui.exists("Noch keine Rezepte.\nTippe auf + um das erste anzulegen."))
    }

    @Test fun tabsSwitchByTapAndSwipeAndBackGoesToRecipes() {
        ui.click("Mehr")
        assertTrue(ui.texts().toString(), ui.exists("Kategorien"))
        // Back from another tab returns to Rezepte, whose search field then shows; the 800 ms idle
        // lets the switch finish.
        ui.activity.onBackPressedDispatcher.onBackPressed(); ui.idle(800)
        assertTrue("back on Rezepte", ui.exists("Suchen …"))
        ui.swipeLeft("0 Rezepte")
        // On Favoriten the label appears twice and the app title is gone.
        assertTrue("swiped to Favoriten: ${ui.texts()}", ui.texts().count { it == "Favoriten" } == 2 && !ui.exists("Mustermanns RezeptApp"))
        ui.click("Mehr"); ui.click("Kategorien")
        assertFalse("categories screen pushed", ui.exists("Farben & Hintergrund"))
        ui.activity.onBackPressedDispatcher.onBackPressed(); ui.idle(800)
        assertTrue("back to the Mehr tab", ui.exists("Farben & Hintergrund"))
        // Back popped the categories screen without finishing the activity.
        assertEquals(false, ui.activity.isFinishing)
    }
}
