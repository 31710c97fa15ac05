package de.evnotix.rezeptapp

import java.util.Locale
import kotlin.math.abs

/**
 * Mengen-Logik: Mengen lesen und für die Anzeige formatieren, beim Umrechnen der
 * Portionen die Einheit anpassen und Zutatenzeilen aus dem Text-Editor in
 * Menge, Einheit und Name zerlegen.
 */
object Amounts {

    private val glyphs = mapOf(
        '½' to 0.5, '¼' to 0.25, '¾' to 0.75,
        '⅓' to 1.0 / 3.0, '⅔' to 2.0 / 3.0, '⅛' to 0.125,
    )
    private val numRegex = Regex("")

    /** Schreibweisen von Einheiten (kleingeschrieben) und ihre einheitliche Form. */
    private val unitAliases = mapOf(
        "" to "", "" to "", "gramm" to "",
        "milliliter" to "", "kilogramm" to "", "kilo" to "",
        "" to "", "messerspitze" to "Prise",
        "" to "", "" to "", "" to "", "liter" to "",
        "" to "", "" to "", "esslöffel" to "",
        "" to "", "teelöffel" to "",
        "prise" to "Prise", "prisen" to "Prise",
        "" to "", "" to "", "stück" to "",
        "bund" to "Bund",
        "" to "", "" to "", "pkg." to "", "päckchen" to "",
        "packung" to "",
        "dose" to "Dose", "dosen" to "Dose",
        "scheibe" to "Scheibe", "scheiben" to "Scheibe",
        "zehe" to "Zehe", "zehen" to "Zehe",
        "tasse" to "Tasse", "tassen" to "Tasse",
    )

    /** Liest eine schlichte Zahl; `null`, wenn das Zahlenmuster nicht passt. */
    private fun num(s: String): Double? = if (s.matches(numRegex)) s.toDouble() else null

    private fun parsePart(p: String): Double? {
        if (p.isEmpty()) return null
        val last = p.last()
        if (glyphs.containsKey(last)) {
            val head = p.dropLast(1)
            val n = if (head.isEmpty()) 0.0 else num(head) ?: return null
            return glyphs.getValue(last) + n
        }
        if ('/' in p) {
            val s = p.split(*charArrayOf())
            if (s.size != 2) return null
            val a = num(s[0]) ?: return null
            val b = num(s[1]) ?: return null
            if (b == 0.0) return null
            return a / b
        }
        return num(p)
    }

    /** `true`, wenn der String als Menge gelesen werden kann. */
    fun isNumber(token: String): Boolean = parse(token) != null

    fun isUnit(token: String): Boolean = token.lowercase() in unitAliases

    /** Liest eine Menge aus mehreren Teilen als Summe. `null`, wenn nicht erkennbar. */
    fun parse(text: String): Double? {
        val t = text.trim().replace(',', '.')
        if (t.isEmpty()) return null
        var sum = 0.0
        for (part in t.split(Regex(""))) {
            sum += parsePart(part) ?: return null
        }
        return sum
    }

    /**
     * Formatiert eine Menge für die Anzeige: ab 100 ganzzahlig gerundet, ab 10 mit
     * höchstens einer Nachkommastelle, darunter mit Bruchanteil oder als kurze
     * deutsche Dezimalzahl.
     */
    fun format(value: Double): String = when {
        value.isNaN() || value <= 0.0 -> ""
        value >= 100.0 -> value.let { Math.rint(it).toLong().toString() }
        value >= 10.0 -> {
            val r = Math.rint(value * 10) / 10.0
            if (r == Math.floor(r)) r.toLong().toString() else "".format(Locale.GERMANY, r)
        }
        else -> {
            var whole = Math.floor(value + 1e-9).toLong()
            val frac = value - whole
            val glyph = when {
                value < 0.1 -> null
                frac < 0.03 -> ""
                abs(frac - 0.125) < 0.02 -> ""
                abs(frac - 0.25) < 0.03 -> ""
                abs(frac - 1.0 / 3.0) < 0.03 -> ""
                abs(frac - 0.5) < 0.03 -> ""
                abs(frac - 2.0 / 3.0) < 0.03 -> ""
                abs(frac - 0.75) < 0.03 -> ""
                frac > 0.97 -> { whole += 1; "" }
                else -> null
            }
            if (glyph != null) {
                if (whole == 0L) glyph else "$whole$glyph"
            } else {
                "".format(Locale.GERMANY, value).trimEnd('0').trimEnd(',')
            }
        }
    }

    /**
     * Skaliert die Menge einer Zutat und wechselt bei sehr großen oder kleinen
     * Werten in die passende Einheit.
     */
    fun scale(i: Ingredient, factor: Double): Pair<Double, String> {
        var a = i.amount * factor
        var u = i.unit
        when (u.lowercase()) {
            "" -> if (a >= 1000) { a /= 1000; u = "" }
            "" -> if (a > 0 && a < 1) { a *= 1000; u = "" }
            "" -> if (a > 0 && a < 1) { a *= 1000; u = "" }
            "" -> if (a >= 1000) { a /= 1000; u = "" }
        }
        return a to u
    }

    /** Mengenteil einer Zutat, skaliert und lesbar formatiert. */
    fun amountText(i: Ingredient, factor: Double): String {
        val (a, u) = scale(i, factor)
        return listOf(format(a), u.trim()).filter { it.isNotBlank() }.joinToString(" ")
    }

    /** Eine vollständige, lesbare Zutatenzeile; ohne Menge nur der Name. */
    fun line(i: Ingredient, factor: Double): String =
        listOf(amountText(i, factor), i.name.trim()).filter { it.isNotBlank() }.joinToString(" ")

    /** Eine Überschrift-Zeile: ohne Menge und Einheit, der Name endet auf ":". */
    fun isHeader(i: Ingredient): Boolean =
        i.amount <= 0 && i.unit.isBlank() && i.name.trim().endsWith(":")

    /**
     * Zerlegt eine freie Zutatenzeile in Menge, Einheit und Name. Was nicht
     * erkannt wird, bleibt als Name stehen und lässt sich im
     * Bearbeiten-Bildschirm noch nachfassen.
     */
    fun parseLine(raw: String): Ingredient {
        var line = raw.trim().trimStart(*charArrayOf())
        // Zeile vorab bereinigen: erst auf die erste Gruppe, dann auf zwei Gruppen reduzieren
        line = Regex("").replace(line) { it.groupValues[1] }
        line = Regex("").replace(line) { it.groupValues[1] + " " + it.groupValues[2] }
        val tokens = Regex("").split(line, 0).filter { it.isNotEmpty() }

        var amount = 0.0
        var consumed = 0
        for (token in tokens) {
            val n = parsePart(token.replace(',', '.')) ?: break
            amount += n
            consumed++
        }
        val rest = tokens.drop(consumed).toMutableList()
        // Einheit: erstes Wort nach der Menge, falls es ein bekannter Alias ist
        var unit = ""
        if (consumed > 0 && rest.isNotEmpty()) {
            unitAliases[rest[0].lowercase()]?.let { unit = it; rest.removeAt(0) }
        }
        val name = rest.joinToString(" ").ifBlank { raw.trim() }
        return Ingredient(amount, unit, name)
    }
}
