package de.evnotix.rezeptapp

import android.content.Context
import java.io.File
import java.io.OutputStream

/** Erzeugt ein oder mehrere Rezepte als fertiges, ausdruckbares PDF. */
object PdfExporter {

    /**
     * Rendert die Rezepte (Rezept + aktuelle Portionen) ins übergebene OutputStream.
     * Liefert die Seitenzahl.
     */
    fun render(context: Context, items: List<Pair<Recipe, Double>>, out: OutputStream): Int {
        val b = PdfBuilder(context)
        // A cover with a contents list is only added for more than one recipe.
        if (items.size > 1) b.addCover("Helmuts Kochbuch", items.map { it.first.title })
        items.forEach { (r, p) -> b.addRecipe(r, p) }
        return b.finish(out)
    }

    /**
     * Rendert die Rezepte in eine Cache-Datei (Unterordner pdf) und liefert
     * Datei (für [PdfFilePrintAdapter]) und Seitenzahl. Vorhandene Dateien im
     * Ordner werden zuvor gelöscht.
     */
    fun toCacheFile(context: Context, items: List<Pair<Recipe, Double>>, name: String): Pair<File, Int> {
        val dir = File(context.cacheDir, "pdf").apply { mkdirs() }
        // Earlier exports are deleted first, so the folder holds only this file.
        dir.listFiles()?.forEach { it.delete() }
        val f = File(dir, "$name.pdf")
        val pages = f.outputStream().use { render(context, items, it) }
        return f to pages
    }

    fun safeName(s: String): String {
        // Only letters, digits, umlauts, ß, space, _ and - are kept, so "Apfel/Kuchen 2!" becomes
        // "ApfelKuchen_2". An empty result falls back to "Rezept", and names are capped at 60
        // characters.
        val x = s.replace(Regex("[^A-Za-z0-9ÄÖÜäöüß _-]"), "").trim().replace(' ', '_')
        return (x.ifEmpty { "Rezept" }).take(60)
    }
}
