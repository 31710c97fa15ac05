/*
 * Builds the app's Material 3 color scheme from colors stored in ThemePrefs, picking the light or
 * dark variant from the system setting. Accent colors are blended toward white or black to derive
 * container and surface tones, and each text color is chosen black or white by luminance. When a
 * background image is set, the scheme background becomes transparent, while the opaque color is
 * still handed to descendants through LocalBaseBackground.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** App-weite Basisfarbe: Hintergrund des Schemas, auch wenn dieser für ein Foto transparent wird. */
val LocalBaseBackground = compositionLocalOf { Color.White }

/** Schwarze oder weiße Schrift je nach Hintergrundhelligkeit. */
private fun contentFor(c: Color): Color =
    if (c.luminance() > 0.5f) Color.Black else Color.White

@Composable
fun RezeptTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Color(Int) reads the stored value as packed ARGB.
    val primary = Color(ThemePrefs.primary)
    // Only the light scheme uses this; the dark scheme recomputes text colors from the lightened
    // accents.
    val onPrimary = contentFor(primary)
    val secondary = Color(ThemePrefs.secondary)
    val onSecondary = contentFor(secondary)

    val scheme = if (dark) {
        // Dunkles Schema: Akzente aufhellen, Container abdunkeln.
        val pDark = lerp(primary, Color.White, 0.35f)
        val sDark = lerp(secondary, Color.White, 0.4f)
        val pCont = lerp(primary, Color.Black, 0.45f)
        val sCont = lerp(secondary, Color.Black, 0.45f)
        // A stored 0 counts as unset and falls back to a fixed dark default; the light branch
        // handles 0 the same way.
        val baseBg = if (ThemePrefs.backgroundDark == 0) Color(0xFF1F1B19)
        else Color(ThemePrefs.backgroundDark)
        darkColorScheme(
            primary = pDark, onPrimary = contentFor(pDark),
            primaryContainer = pCont, onPrimaryContainer = contentFor(pCont),
            secondary = sDark, onSecondary = contentFor(sDark),
            secondaryContainer = sCont, onSecondaryContainer = contentFor(sCont),
            background = baseBg, surface = baseBg,
            // Karten-Töne dunkel, mit Akzent-Tint.
            surfaceVariant = lerp(primary, Color.Black, 0.65f),
        )
    } else {
        // Fractions near 1 yield pale tints, e.g. 0.82 keeps only 18% of the accent.
        val pCont = lerp(primary, Color.White, 0.82f)
        val sCont = lerp(secondary, Color.White, 0.75f)
        val baseBg = if (ThemePrefs.background == 0) Color(0xFFFFFBF8)
        else Color(ThemePrefs.background)
        lightColorScheme(
            primary = primary, onPrimary = onPrimary,
            primaryContainer = pCont, onPrimaryContainer = contentFor(pCont),
            secondary = secondary, onSecondary = onSecondary,
            secondaryContainer = sCont, onSecondaryContainer = contentFor(sCont),
            background = baseBg, surface = baseBg,
            surfaceVariant = lerp(primary, Color.White, 0.88f),
        )
    }

    // Basis-Farbe immer bestimmen; mit Hintergrundbild wird der Schema-Hintergrund transparent.
    val base = scheme.background
    // The surface stays opaque, so only the background color lets an image behind it show through.
    val finalScheme = if (ThemePrefs.bgImage != 0)
        scheme.copy(background = Color.Transparent) else scheme
    // Captured before the transparency swap, so descendants still get the real base color.
    CompositionLocalProvider(LocalBaseBackground provides base) {
        MaterialTheme(colorScheme = finalScheme, content = content)
    }
}
