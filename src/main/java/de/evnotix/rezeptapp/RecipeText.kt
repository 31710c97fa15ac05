/*
 * Renders a recipe as plain text: title, a meta line, ingredient lines scaled by the ratio of
 * requested portions to stored servings, numbered steps, optional notes and source, then a closing
 * signature.
 */
package de.evnotix.rezeptapp

/** Baut aus einem Rezept und der gewählten Portionenzahl einen reinen Text.
 *  Mengenangaben werden auf die Zielportionen (Skalierungsfaktor) umgerechnet.
 */
fun recipeToText(r: Recipe, portions: Double): String {
    // Servings are clamped to at least 1 so zero cannot divide; e.g. 6 portions of a 4-serving
    // recipe gives factor 1.5.
    val factor = portions / r.servings.coerceAtLeast(1)
    val sb = StringBuilder()

    sb.append(r.title).appendLine()
    sb.appendLine()
    // listOfNotNull drops a blank category and empty time parts, so the joined line has no empty
    // segments.
    val meta = listOfNotNull(
        r.category.ifBlank { null },
        "Portionen: " + Amounts.format(portions),
        ("Vorbereitung: " + formatMinutes(r.prepMinutes)).takeIf { formatMinutes(r.prepMinutes).isNotBlank() },
        ("Garzeit: " + formatMinutes(r.cookMinutes)).takeIf { formatMinutes(r.cookMinutes).isNotBlank() }
    )
    sb.append(meta.joinToString(" | ")).appendLine()

    sb.appendLine()
    sb.append("Zutaten:").appendLine()
    r.ingredients.forEach { ing ->
        if (Amounts.isHeader(ing)) {
            sb.append(ing.name)
        } else {
            sb.append("- ").append(Amounts.line(ing, factor))
        }
        sb.appendLine()
    }

    sb.appendLine()
    sb.append("Zubereitung:").appendLine()
    // Blank lines are removed before numbering, so steps count 1, 2, 3 without gaps.
    r.instructions.lines().map { it.trim() }.filter { it.isNotEmpty() }
        .forEachIndexed { index, text -> sb.append("${index + 1}. $text").appendLine() }

    if (r.notes.isNotBlank()) {
        sb.appendLine()
        sb.append("Notizen: ").append(r.notes).appendLine()
    }
    if (r.source.isNotBlank()) {
        sb.appendLine()
        sb.append("Quelle: ").append(r.source).appendLine()
    }

    sb.appendLine()
    sb.append("– Annas RezeptApp").appendLine()
    return sb.toString()
}
