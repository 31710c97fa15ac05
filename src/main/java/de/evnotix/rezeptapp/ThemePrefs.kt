/*
 * Holds the app's theme colors and background-image tuning as Compose snapshot state, so any UI
 * that reads these properties recomposes when they change. The values are mirrored into the
 * private "theme" SharedPreferences file. Until load runs, the properties hold the defaults. Each
 * live value is written under its own key by save, while the named snapshots are stored together
 * as one JSON array string under "themes" by persistThemes. applyTheme copies a snapshot into the
 * live fields, and reset and resetImageAdjustments restore defaults; all three then call save.
 */
package de.evnotix.rezeptapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Globale, persistente Farbeinstellungen samt Standardwerten zum Zurücksetzen
 * und benannten, speicherbaren Themes.
 */
object ThemePrefs {
    // Standardwerte für das Zurücksetzen.
    val DEF_PRIMARY = 0xFFB5472Bu.toInt()
    val DEF_SECONDARY = 0xFF6B7A3Au.toInt()
    const val DEF_BACKGROUND = 0
    const val DEF_BACKGROUND_DARK = 0
    const val DEF_BRIGHTNESS = 0f
    const val DEF_CONTRAST = 1f
    const val DEF_TRANSPARENCY = 0.60f

    /**
     * Assigning one of these properties only updates the in-memory state; nothing reaches
     * preferences until save is called.
     */
    var primary by mutableStateOf(DEF_PRIMARY)
    var secondary by mutableStateOf(DEF_SECONDARY)
    var background by mutableStateOf(DEF_BACKGROUND)
    var backgroundDark by mutableStateOf(DEF_BACKGROUND_DARK)
    var bgImage by mutableStateOf(0)
    var bgBrightness by mutableStateOf(DEF_BRIGHTNESS)
    var bgContrast by mutableStateOf(DEF_CONTRAST)
    var bgTransparency by mutableStateOf(DEF_TRANSPARENCY)
    var cardColor by mutableStateOf(0)
    var portionColor by mutableStateOf(0)
    /** Bewusst benannte, speicherbare Themes. */
    var savedThemes by mutableStateOf<List<SavedTheme>>(emptyList())

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("theme", Context.MODE_PRIVATE)

    /**
     * Serialises every saved theme with short keys that load reads back under the same names.
     * Float fields are widened to Double here and narrowed again with toFloat in load.
     */
    private fun persistThemes(context: Context) {
        val a = JSONArray()
        savedThemes.forEach { t ->
            a.put(JSONObject()
                .put("name", t.name).put("p", t.primary).put("s", t.secondary)
                .put("b", t.background).put("d", t.backgroundDark).put("i", t.bgImage)
                .put("br", t.bgBrightness.toDouble()).put("co", t.bgContrast.toDouble())
                .put("tr", t.bgTransparency.toDouble()).put("c", t.cardColor)
                .put("pc", t.portionColor))
        }
        // The whole list replaces the previous string on each call, and apply writes it
        // asynchronously.
        prefs(context).edit().putString("themes", a.toString()).apply()
    }

    /** Speichert die AKTUELLEN Farben unter diesem Namen. Gleichnamiges wird überschrieben. */
    fun saveCurrentAs(context: Context, name: String) {
        // The name is trimmed, so "Dark " and "Dark" refer to the same theme. A name that is empty
        // after trimming is still accepted.
        val t = SavedTheme(name.trim(), primary, secondary, background, backgroundDark,
            bgImage, bgBrightness, bgContrast, bgTransparency, cardColor, portionColor)
        // Removing any entry with the same name before appending keeps names unique and moves an
        // overwritten theme to the end. For example, saving B into [A, B, C] gives [A, C, B].
        savedThemes = savedThemes.filterNot { it.name == t.name } + t
        persistThemes(context)
    }

    /** Wendet ein gespeichertes Theme an (und persistiert es als aktuellen Stand). */
    fun applyTheme(context: Context, t: SavedTheme) {
        primary = t.primary; secondary = t.secondary; background = t.background
        backgroundDark = t.backgroundDark; bgImage = t.bgImage
        bgBrightness = t.bgBrightness; bgContrast = t.bgContrast
        bgTransparency = t.bgTransparency; cardColor = t.cardColor
        portionColor = t.portionColor
        // Only the live values are written here; savedThemes is unchanged, so persistThemes is not
        // needed.
        save(context)
    }

    fun deleteTheme(context: Context, t: SavedTheme) {
        // Matching is by name, not identity, so any stored theme with that name is removed.
        savedThemes = savedThemes.filterNot { it.name == t.name }
        persistThemes(context)
    }

    fun load(context: Context) {
        val p = prefs(context)
        // A missing key falls back to the same default that reset uses.
        primary = p.getInt("primary", DEF_PRIMARY)
        secondary = p.getInt("secondary", DEF_SECONDARY)
        background = p.getInt("background", DEF_BACKGROUND)
        backgroundDark = p.getInt("backgroundDark", DEF_BACKGROUND_DARK)
        bgImage = p.getInt("bgImage", 0)
        bgBrightness = p.getFloat("bgBrightness", DEF_BRIGHTNESS)
        bgContrast = p.getFloat("bgContrast", DEF_CONTRAST)
        bgTransparency = p.getFloat("bgTransparency", DEF_TRANSPARENCY)
        cardColor = p.getInt("cardColor", 0)
        portionColor = p.getInt("portionColor", 0)
        // Any failure, such as malformed JSON or a missing required key, empties the whole list
        // instead of keeping the entries that did parse. The stored string stays as it is until
        // the next persistThemes call.
        savedThemes = try {
            val a = JSONArray(p.getString("themes", "[]"))
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // The name and the keys p, s, b and d are required through get calls. The rest use
                // opt defaults, so an entry without them still loads.
                SavedTheme(
                    o.getString("name"), o.getInt("p"), o.getInt("s"), o.getInt("b"),
                    o.getInt("d"), o.optInt("i", 0),
                    o.optDouble("br", DEF_BRIGHTNESS.toDouble()).toFloat(),
                    o.optDouble("co", DEF_CONTRAST.toDouble()).toFloat(),
                    o.optDouble("tr", DEF_TRANSPARENCY.toDouble()).toFloat(),
                    o.optInt("c", 0), o.optInt("pc", 0),
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Writes each live value under its own key and leaves the "themes" string untouched.
     */
    fun save(context: Context) {
        prefs(context).edit()
            .putInt("primary", primary)
            .putInt("secondary", secondary)
            .putInt("background", background)
            .putInt("backgroundDark", backgroundDark)
            .putInt("bgImage", bgImage)
            .putFloat("bgBrightness", bgBrightness)
            .putFloat("bgContrast", bgContrast)
            .putFloat("bgTransparency", bgTransparency)
            .putInt("cardColor", cardColor)
            .putInt("portionColor", portionColor)
            .apply()
    }

    /** Nur die Bild-Feinjustierung zurück (Helligkeit/Kontrast/Deckkraft). */
    fun resetImageAdjustments(context: Context) {
        // Colors and the chosen image are left as they are.
        bgBrightness = DEF_BRIGHTNESS
        bgContrast = DEF_CONTRAST
        bgTransparency = DEF_TRANSPARENCY
        save(context)
    }

    /**
     * Restores every live value to its default and saves it, but keeps savedThemes.
     */
    fun reset(context: Context) {
        primary = DEF_PRIMARY
        secondary = DEF_SECONDARY
        background = DEF_BACKGROUND
        backgroundDark = DEF_BACKGROUND_DARK
        bgImage = 0
        bgBrightness = DEF_BRIGHTNESS
        bgContrast = DEF_CONTRAST
        bgTransparency = DEF_TRANSPARENCY
        cardColor = 0
        portionColor = 0
        save(context)
    }
}
