/*
 * Edits the app's theme colors with a hue/saturation wheel and a brightness slider, chooses and
 * tunes a background image, and stores, applies or deletes named themes, all through ThemePrefs,
 * which is persisted with ThemePrefs.save. The chip row picks which color target the wheel edits,
 * and targetColor and setTargetColor map that index to a ThemePrefs field. A LaunchedEffect keyed
 * on target and sync loads the target's color into the hue, sat and bright states, then writes
 * every later change of those states back and saves it. A full reset or an applied theme bumps
 * sync so the wheel reloads from the new values.
 */
package de.evnotix.rezeptapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** Welche Farbe das Farbrad setzt; ab Index 2 gibt es "Standard" (0 = Farbe des Designs). */
private val colorTargets = listOf("Primärfarbe", "Sekundärfarbe", "Hintergrund (hell)",
    "Hintergrund (dunkel)", "Karten", "Portionen")

/**
 * Index 5 and any index outside 0..4 fall through to portionColor, so the order of colorTargets
 * has to match these branches.
 */
private fun targetColor(i: Int): Int = when (i) {
    0 -> ThemePrefs.primary
    1 -> ThemePrefs.secondary
    2 -> ThemePrefs.background
    3 -> ThemePrefs.backgroundDark
    4 -> ThemePrefs.cardColor
    else -> ThemePrefs.portionColor
}

/**
 * Mirror of targetColor that writes only the in-memory field. Every caller here follows it with
 * ThemePrefs.save to persist the change.
 */
private fun setTargetColor(i: Int, c: Int) {
    when (i) {
        0 -> ThemePrefs.primary = c
        1 -> ThemePrefs.secondary = c
        2 -> ThemePrefs.background = c
        3 -> ThemePrefs.backgroundDark = c
        4 -> ThemePrefs.cardColor = c
        else -> ThemePrefs.portionColor = c
    }
}

/**
 * Farbton (0..360, im Uhrzeigersinn ab 3 Uhr) und Sättigung (0 in der Mitte, 1 am Rand) des Punkts
 * [position] in einem Farbrad der Größe [width] × [height]; außerhalb des Rads bleibt die Sättigung 1.
 */
fun colorWheelPick(hue: MutableState<Float>, sat: MutableState<Float>, position: Offset, width: Int, height: Int) {
    // Offset of the touch from the wheel's center, in the same pixel space as position.
    val dx = position.x - width / 2f
    val dy = position.y - height / 2f
    // Radius of the largest circle that fits, so the rim lies on the shorter side.
    val radius = min(width, height) / 2f
    // atan2 returns -180..180 degrees, and because screen y grows downward the angle runs
    // clockwise. Adding 360 and taking the remainder maps it into 0 until 360. For example, a
    // point straight above center gives -90, which is stored as 270.
    hue.value = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 360f) % 360f
    // Distance divided by radius, clamped. On a 200×200 wheel, a touch 50 px from center gives
    // 0.5, and corners beyond the rim give 1.
    sat.value = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Index into colorTargets of the color currently being edited.
    var target by remember { mutableStateOf(0) }
    // Zählt Zurücksetzen/Anwenden, damit das Rad die neue Farbe übernimmt.
    var sync by remember { mutableStateOf(0) }
    // hue, sat and bright are kept as MutableState objects rather than delegates, so they can be
    // handed to the pointer handlers and read inside snapshotFlow.
    val hue = remember { mutableStateOf(0f) }
    val sat = remember { mutableStateOf(0f) }
    val bright = remember { mutableStateOf(1f) }
    var themeName by remember { mutableStateOf("") }

    // Restarts whenever target or sync changes, cancelling the previous collector so writes always
    // go to the current target.
    LaunchedEffect(target, sync) {
        // Rad auf die gewählte Farbe stellen; "Standard" (0) zeigt Weiß.
        val hsv = floatArrayOf(0f, 0f, 1f)
        val c = targetColor(target)
        // colorToHSV fills hsv in place with hue in 0..360 and saturation and value in 0..1, the
        // same ranges the wheel and slider use.
        if (c != 0) android.graphics.Color.colorToHSV(c, hsv)
        // These writes happen before the flow starts, so its first emission is exactly the loaded
        // color, which drop(1) then skips.
        hue.value = hsv[0]; sat.value = hsv[1]; bright.value = hsv[2]
        // Erst echte Änderungen (Rad, Helligkeit) setzen und speichern die Farbe.
        snapshotFlow { Color.hsv(hue.value, sat.value, bright.value).toArgb() }.drop(1).collect {
            // The HSV state is turned back into opaque ARGB, so even black comes out nonzero. The
            // wheel therefore never stores 0, the value reserved for "Standard".
            setTargetColor(target, it)
            // snapshotFlow emits only when the computed color actually changes, and each emission
            // is saved at once, so a drag writes preferences for every new color it passes.
            ThemePrefs.save(context)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Farben & Hintergrund") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Zurück") } },
                colors = transparentBarColors(),
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a chip changes target, which restarts the effect and reloads the wheel
                // with that target's color.
                colorTargets.forEachIndexed { i, label -> CompactChip(label, target == i) { target = i } }
                // Only targets 2 and up offer the theme-default fallback. The chip is highlighted
                // while the stored value is 0.
                if (target >= 2) CompactChip("Standard", targetColor(target) == 0) {
                    setTargetColor(target, 0); ThemePrefs.save(context)
                }
            }
            // Both handlers receive the same hue and sat states that the effect collects from.
            // Keying pointerInput on Unit keeps them from restarting on recomposition.
            Canvas(
                Modifier.size(220.dp).align(Alignment.CenterHorizontally)
                    .pointerInput(Unit, ColorWheelTapHandler(hue, sat))
                    .pointerInput(Unit, ColorWheelDragHandler(hue, sat)),
                "Farbrad",
            ) {
                // The wheel is drawn in three layers: a sweep of hues, a radial fade from white to
                // clear for saturation, and a black veil whose opacity is 1 minus brightness.
                val r = size.minDimension / 2
                // Seven stops at 0, 60 … 360 degrees, with the last one wrapping to 0, close the
                // ring so red meets red. The sweep starts at 3 o'clock and runs clockwise,
                // matching colorWheelPick.
                drawCircle(Brush.sweepGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }), r)
                drawCircle(Brush.radialGradient(listOf(Color.White, Color.Transparent), center, r), r)
                drawCircle(Color.Black.copy(alpha = 1f - bright.value), r)
                // Markierung der gewählten Stelle
                val a = Math.toRadians(hue.value.toDouble())
                // Inverse of colorWheelPick: the angle comes from hue and the distance is sat ×
                // radius. For example, hue 90 with sat 1 places the marker at the bottom of the
                // rim.
                val p = center + Offset(cos(a).toFloat(), sin(a).toFloat()) * (sat.value * r)
                // Nested white, black and color circles ring the picked color, so the marker stays
                // visible on any shade.
                drawCircle(Color.White, 8.dp.toPx(), p)
                drawCircle(Color.Black, 6.dp.toPx(), p)
                drawCircle(Color.hsv(hue.value, sat.value, bright.value), 5.dp.toPx(), p)
            }
            // The slider only changes bright, which the effect's snapshotFlow picks up, so
            // brightness is saved to the current target like a wheel change.
            PrefSlider("Helligkeit", bright.value, 0f..1f) { bright.value = it }

            Text("Hintergrundbild", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                // bgImage is 0 for no image and i + 1 for backgroundImages[i], so the list index
                // is shifted by one.
                CompactChip("Kein Bild", ThemePrefs.bgImage == 0) { ThemePrefs.bgImage = 0; ThemePrefs.save(context) }
                backgroundImages.forEachIndexed { i, img ->
                    val shape = RoundedCornerShape(8.dp)
                    val selected = ThemePrefs.bgImage == i + 1
                    Image(
                        painterResource(img.thumbId), img.name,
                        Modifier.size(64.dp).clip(shape)
                            .border(if (selected) 3.dp else 1.dp,
                                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, shape)
                            .clickable { ThemePrefs.bgImage = i + 1; ThemePrefs.save(context) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // The adjustment sliders appear only while an image is chosen, and each one writes and
            // saves on every movement.
            if (ThemePrefs.bgImage != 0) {
                PrefSlider("Bildhelligkeit", ThemePrefs.bgBrightness, -1f..1f) {
                    ThemePrefs.bgBrightness = it; ThemePrefs.save(context)
                }
                PrefSlider("Kontrast", ThemePrefs.bgContrast, 0f..2f) {
                    ThemePrefs.bgContrast = it; ThemePrefs.save(context)
                }
                PrefSlider("Transparenz", ThemePrefs.bgTransparency, 0f..1f) {
                    ThemePrefs.bgTransparency = it; ThemePrefs.save(context)
                }
                OutlinedButton({ ThemePrefs.resetImageAdjustments(context) }) { Text("Bild zurücksetzen") }
            }
            // sync++ restarts the effect so the wheel shows the reset color of the current target.
            OutlinedButton({ ThemePrefs.reset(context); sync++ }) { Text("Alles zurücksetzen") }

            Text("Gespeicherte Themes", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                CompactTextField(themeName, { themeName = it }, "Name des Themes", Modifier.weight(1f))
                TextButton({
                    // Blank names are ignored, and the field clears only after a save.
                    if (themeName.isNotBlank()) { ThemePrefs.saveCurrentAs(context, themeName); themeName = "" }
                }) { Text("Speichern") }
            }
            ThemePrefs.savedThemes.forEach { t ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp).clip(CircleShape).background(Color(t.primary)))
                    Text(t.name, Modifier.weight(1f).padding(start = 8.dp))
                    // Bumps sync for the same reason as the full reset: the wheel must reload the
                    // applied colors.
                    TextButton({ ThemePrefs.applyTheme(context, t); sync++ }) { Text("Anwenden") }
                    IconButton({ ThemePrefs.deleteTheme(context, t) }) { Icon(Icons.Default.Delete, "Theme löschen") }
                }
            }
        }
    }
}

/**
 * Holds no state of its own. It shows the caller's value and reports every move through onChange.
 */
@Composable
private fun PrefSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Slider(value, onChange, valueRange = range)
}
