package de.evnotix.rezeptapp

/** Ein gespeichertes, benanntes Farbschema. */
data class SavedTheme(
    val name: String,
    val primary: Int,
    val secondary: Int,
    val background: Int,
    val backgroundDark: Int,
    // Optionale Hintergrund-Feineinstellungen
    val bgImage: Int = 0,
    val bgBrightness: Float = ThemePrefs.DEF_BRIGHTNESS,
    val bgContrast: Float = ThemePrefs.DEF_CONTRAST,
    val bgTransparency: Float = ThemePrefs.DEF_TRANSPARENCY,
    // Optionale Farben einzelner Elemente
    val cardColor: Int = 0,
    val portionColor: Int = 0
)
