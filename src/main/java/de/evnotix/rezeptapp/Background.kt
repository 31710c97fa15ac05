/*
 * Draws the full-screen app backdrop in layers: a base color from LocalBaseBackground, an optional
 * photo, then a transparent Surface that hosts the caller's content. The photo is chosen by
 * ThemePrefs.bgImage. Its look comes from three more ThemePrefs values: brightness and contrast
 * feed a color matrix, and transparency sets its alpha. Because the preferences are read during
 * composition, the backdrop follows whatever values ThemePrefs holds at that time.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * List order defines the 1-based index stored in ThemePrefs.bgImage, so reordering or inserting
 * entries changes which picture an existing saved preference selects.
 */
val backgroundImages = listOf(
    BackgroundImage("Brot & Weizen", R.drawable.bg_brot_weizen, R.drawable.bg_thumb_brot_weizen),
    BackgroundImage("Brot-Sommelier", R.drawable.bg_brot_sommelier, R.drawable.bg_thumb_brot_sommelier),
    BackgroundImage("Kräuter & Tomaten", R.drawable.bg_kraeuter_flatlay, R.drawable.bg_thumb_kraeuter_flatlay),
    BackgroundImage("Helle Küche", R.drawable.bg_kueche_zutaten, R.drawable.bg_thumb_kueche_zutaten),
)

@Composable
fun AppBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(LocalBaseBackground.current), contentAlignment = Alignment.TopStart) {
        // bgImage is 1-based; 0 (or any out-of-range value) means no image
        val img = backgroundImages.getOrNull(ThemePrefs.bgImage - 1)
        if (img != null) {
            val b = ThemePrefs.bgBrightness
            val k = ThemePrefs.bgContrast
            // Contrast scales around mid-grey, brightness shifts all channels
            val t = (1f - k) * 127.5f + b * 255f
            // The RGB rows scale by k and add t on the 0–255 scale, and the alpha row is left as
            // identity so opacity comes only from the Image alpha below.
            val matrix = ColorMatrix(floatArrayOf(
                k, 0f, 0f, 0f, t,
                0f, k, 0f, 0f, t,
                0f, 0f, k, 0f, t,
                0f, 0f, 0f, 1f, 0f
            ))
            // Alpha is 1 minus the transparency, clamped to 0..1, so a transparency of 0.3 draws
            // the photo at 0.7.
            Image(
                painter = painterResource(img.resId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = (1f - ThemePrefs.bgTransparency).coerceIn(0f, 1f),
                colorFilter = ColorFilter.colorMatrix(matrix)
            )
        }
        // The transparent color lets the image show through, while contentColor gives the content
        // a theme-matching default text color.
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) {
            content()
        }
    }
}
