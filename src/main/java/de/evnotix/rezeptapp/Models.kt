/*
 * Holds shared lookup lists, text formatting for durations and prices, and the ingredient record
 * used by the recipe code; nothing here keeps state.
 */
package de.evnotix.rezeptapp

import java.util.Locale

/** Schwierigkeitsstufen fuer Rezept-Formulare. */
val difficultyLabels = listOf("Einfach", "Mittel", "Anspruchsvoll")

val commonUnits = listOf("g", "kg", "ml", "l", "cl", "EL", "TL", "Prise", "Stk.", "Bund", "Pck.", "Dose", "Scheibe", "Zehe", "Tasse")

/** Vorgabe-Maerkte. */
val defaultMarkets = listOf("Edeka", "Netto", "Penny", "Rewe", "Lidl")

/**
 * Zero or negative minutes give an empty string; for example, 90 gives "1 Std. 30 Min." and 120
 * gives "2 Std.".
 */
fun formatMinutes(m: Int): String = when {
    m <= 0 -> ""
    m < 60 -> "$m Min."
    m % 60 == 0 -> "${m / 60} Std."
    else -> "${m / 60} Std. ${m % 60} Min."
}

fun formatPrice(p: Double?): String =
    if (p == null) "–" else "%.2f €".format(Locale.GERMANY, p)

/** Eine Zutat: Menge (0 = ohne), Einheit (leer = ohne) und Name. */
data class Ingredient(val amount: Double, val unit: String, val name: String)
