/*
 * Shared Compose pieces the screens build on. Of these, only the image loader keeps state. Colors
 * come from MaterialTheme.colorScheme or, for cards, from a user ARGB value where 0 means the
 * theme default, so each piece follows the active theme. The image loader reads a bitmap through
 * ImageStore on Dispatchers.IO and shows a first-letter placeholder until a bitmap is present. The
 * rating row, chip and text field leave their state to the caller and report input through
 * callbacks.
 */
package de.evnotix.rezeptapp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bottom navigation. */
@Composable
fun BottomTabs(current: NavTab, onSelect: (NavTab) -> Unit) {
    // The bar's container is transparent, so whatever is drawn behind it stays visible.
    NavigationBar(containerColor = Color.Transparent) {
        // Tabs appear in NavTab declaration order.
        NavTab.values().forEach { tab ->
            NavigationBarItem(
                selected = tab == current,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label) },
            )
        }
    }
}

/** Zeigt das Rezeptbild (oder Platzhalter) – async geladen. */
@Composable
fun RecipeImage(name: String?, modifier: Modifier = Modifier, placeholder: String = "", maxPx: Int = 700) {
    val context = LocalContext.current
    // Keyed on name only, so a new name reloads the image but a new maxPx or context alone does
    // not. A null name never loads and keeps the placeholder.
    val bitmap by produceState<Bitmap?>(null, name) {
        // While loading runs, and whenever the load yields null, bitmap stays null and the
        // placeholder box is shown.
        value = name?.let { withContext(Dispatchers.IO) { ImageStore.load(context, it, maxPx) } }
    }
    // Copy to a local val so the delegated state can be smart-cast to non-null.
    val bmp = bitmap
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = placeholder,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder reuses the caller's modifier, so it takes the same size and place the
        // image would.
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of placeholder in upper case; for example, "lasagne"
            // becomes "L".
            Text(
                placeholder.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

/** Einheitliche 5-Sterne-Anzeige/-Eingabe. Ohne onChange nur Anzeige. */
@Composable
fun RatingStars(
    rating: Int,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    onChange: ((Int) -> Unit)? = null,
) {
    Row(modifier, verticalAlignment = Alignment.Top) {
        // i runs 0..4, and star i is filled when i < rating. A rating of 3 fills the first three
        // stars, and any value above 5 fills all five.
        repeat(5) { i ->
            val filled = i < rating
            // Tapping the star equal to the current rating clears it to 0; any other star sets the
            // rating to its position. With rating 3, tapping the third star gives 0 and tapping
            // the fifth gives 5. Without onChange, no click handler is attached.
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = "${i + 1} Sterne",
                modifier = Modifier
                    .size(size)
                    .then(if (onChange != null) Modifier.clickable { onChange(if (rating == i + 1) 0 else i + 1) } else Modifier),
                tint = if (filled) Color(0xFFF2A900) else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
            )
        }
    }
}

/** Top-App-Bar mit transparentem Grund. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun transparentBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.Transparent,
    scrolledContainerColor = Color.Transparent,
)

/** Karten-Farben: 0 = Design-Standard, sonst Benutzerfarbe mit passender Schrift. */
@Composable
fun customCardColors(custom: Int): CardColors =
    if (custom == 0) CardDefaults.cardColors()
    else {
        // Color(Int) reads the value as ARGB, so 0 (fully transparent black) is reserved for the
        // theme default above.
        val c = Color(custom)
        // Text is black on light cards (luminance over 0.5) and white on dark ones, so it stays
        // readable on any user color.
        CardDefaults.cardColors(
            containerColor = c,
            contentColor = if (c.luminance() > 0.5f) Color.Black else Color.White,
        )
    }

/** Kompakter, auswählbarer Chip. */
@Composable
fun CompactChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val cs = MaterialTheme.colorScheme
    // Modifier order matters here. clip comes before background and clickable so the fill and the
    // press feedback stay inside the rounded shape, and padding comes last so it only spaces the
    // label.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) cs.secondaryContainer else cs.surface.copy(alpha = 0.7f))
            .border(1.dp, if (selected) cs.secondary else cs.outline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // maxLines = 1 keeps every chip one line tall, whatever its label.
        Text(
            label,
            color = if (selected) cs.onSecondaryContainer else cs.onSurface,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/** Kompaktes, einzeiliges Textfeld. */
@Composable
fun CompactTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    val textStyle = MaterialTheme.typography.bodyLarge
    // The decorationBox supplies the border, background and hint, while inner() is the editable
    // text itself.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle.copy(color = cs.onSurface),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(cs.primary),
        decorationBox = { inner ->
            Box(
                Modifier
                    .clip(shape)
                    .background(cs.surface.copy(alpha = 0.7f))
                    .border(1.dp, cs.outline, shape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn before inner() so the editable text sits on top. It shares
                // textStyle so both line up.
                if (value.isEmpty()) Text(placeholder, color = cs.onSurfaceVariant, style = textStyle)
                inner()
            }
        },
    )
}
