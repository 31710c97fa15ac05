/*
 * Checks the colour screen end to end, from a wheel tap through to ThemePrefs and the "theme"
 * SharedPreferences. It also covers the background choice, saving, reloading, resetting, applying
 * and deleting a named theme. A second test calls colorWheelPick directly for the centre, the rim
 * and a point outside.
 */
package de.evnotix.rezeptapp

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ColorScreenTest {
    /**
     * Nullable so tearDown can run even if building the driver throws.
     */
    private var ui: ComposeDriver<MainActivity>? = null

    @After fun tearDown() { ui?.close() }

    @Test fun colorsAndThemesThroughTheApp() {
        val ui = ComposeDriver(MainActivity::class.java).also { this.ui = it }
        ui.click("Mehr"); ui.click("Farben & Hintergrund")
        // Tap right of the wheel's centre: hue 0 (red), half saturation
        val wheel = ui.node("Farbrad").boundsInWindow
        // A point a quarter of the wheel's width right of the centre, held for 50 ms.
        ui.touch("Farbrad", listOf(Offset(wheel.center.x + wheel.width / 4, wheel.center.y)), 50)
        val picked = ThemePrefs.primary
        assertNotEquals(ThemePrefs.DEF_PRIMARY, picked)
        val prefs = ui.activity.getSharedPreferences("theme", Context.MODE_PRIVATE)
        // The picked colour is already written to the "theme" preferences, with no separate save.
        assertEquals(picked, prefs.getInt("primary", 0))

        ui.click("Brot & Weizen")
        assertEquals(1, ThemePrefs.bgImage)
        assertEquals(1, prefs.getInt("bgImage", 0))

        // With the name field still empty, saving adds no theme.
        ui.click("Speichern") // blank name: nothing saved
        assertTrue(ThemePrefs.savedThemes.isEmpty())
        ui.type("Name des Themes", "Tomate"); ui.click("Speichern")
        // Reloading from storage shows the theme was persisted, not just held in memory.
        ThemePrefs.load(ui.activity) // as after a restart
        assertEquals(listOf("Tomate"), ThemePrefs.savedThemes.map { it.name })

        ui.click("Alles zurücksetzen")
        assertEquals(ThemePrefs.DEF_PRIMARY, ThemePrefs.primary)
        assertEquals(0, ThemePrefs.bgImage)
        // Applying the saved theme brings back both the picked colour and background 1.
        ui.click("Anwenden")
        assertEquals(picked, ThemePrefs.primary)
        assertEquals(1, ThemePrefs.bgImage)

        ui.click("Theme löschen")
        assertTrue(ThemePrefs.savedThemes.isEmpty())
        assertFalse(ui.exists("Tomate"))
    }

    @Test fun colorWheelPickCentreRimOutside() {
        val hue = mutableStateOf(-1f)
        val sat = mutableStateOf(-1f)
        // In a 200 × 100 area the centre is (100, 50), so the saturation is 0.
        colorWheelPick(hue, sat, Offset(100f, 50f), 200, 100) // centre
        assertEquals(0f, sat.value, 1e-4f)
        // The radius is 50; the point lies 50 px straight up, which the test expects as hue 270
        // with y pointing down, and at full radius the saturation is 1.
        colorWheelPick(hue, sat, Offset(100f, 0f), 200, 100) // top rim (radius = half the smaller side)
        assertEquals(270f, hue.value, 1e-3f)
        assertEquals(1f, sat.value, 1e-4f)
        // 100 px left of the centre gives hue 180; the distance is twice the radius, so the
        // saturation is capped at 1.
        colorWheelPick(hue, sat, Offset(0f, 50f), 200, 100) // outside, left: clamped to the rim
        assertEquals(180f, hue.value, 1e-3f)
        assertEquals(1f, sat.value, 1e-4f)
    }
}
