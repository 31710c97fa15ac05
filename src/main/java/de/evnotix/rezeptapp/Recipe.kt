package de.evnotix.rezeptapp

/** Ein Rezept. */
data class Recipe(
    val id: Long = 0,
    val title: String = "",
    val category: String = "",
    val servings: Int = 4,
    val prepMinutes: Int = 0,
    val cookMinutes: Int = 0,
    val difficulty: Int = 1,
    val rating: Int = 0,
    val favorite: Boolean = false,
    val ingredients: List<Ingredient> = emptyList(),
    val instructions: String = "",       // Freitext, je Zeile ein Schritt
    val notes: String = "",
    val source: String = "",
    val image: String? = null,           // optionales Foto
    val createdAt: Long = System.currentTimeMillis()
)
