/*
 * Defines the main navigation tabs, each pairing a German label with a filled Material icon; the
 * order of the constants below is their ordinal order.
 */
package de.evnotix.rezeptapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/** Reiter der Hauptnavigation. */
enum class NavTab(val label: String, val icon: ImageVector) {
    HOME("Rezepte", Icons.Filled.Home),
    FAVORITES("Favoriten", Icons.Filled.Favorite),
    SHOPPING("Einkauf", Icons.Filled.ShoppingCart),
    MORE("Mehr", Icons.Filled.Menu),
}
