/*
 * Enum of sort options, each carrying a German display label.
 */
package de.evnotix.rezeptapp

/** Sortier-Optionen mit Anzeigetext. */
enum class SortMode(val label: String) {
    TITLE("Titel"),
    NEWEST("Neueste"),
    RATING("Bewertung"),
    TIME("Zeit"),
}
