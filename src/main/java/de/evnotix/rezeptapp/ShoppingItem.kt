package de.evnotix.rezeptapp

/** Ein Punkt der Einkaufsliste mit Text und Haken-Status. */
data class ShoppingItem(
    val id: Long = 0,
    val text: String,
    val checked: Boolean = false,
)
