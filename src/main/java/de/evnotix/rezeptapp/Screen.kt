/*
 * Screens are values: data classes carry a tab or recipe id, parameterless screens are singleton
 * objects.
 */
package de.evnotix.rezeptapp

/** Einfaches eigenes Navigationsmodell. */
sealed interface Screen {
    data class Root(val tab: NavTab) : Screen
    data class Detail(val id: Long) : Screen
    data class Edit(val id: Long) : Screen
    data object Colors : Screen
    data object Categories : Screen
}
