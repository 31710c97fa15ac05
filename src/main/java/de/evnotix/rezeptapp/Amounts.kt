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
    private val numRegex = Regex("\\d+(\\.\\d+)?")

    /** Schreibweisen von Einheiten (kleingeschrieben) und ihre einheitliche Form. */
    private val unitAliases = mapOf(
        "g" to "g", "gr" to "g", "gramm" to "g",
        "milliliter" to "ml", "kilogramm" to "kg", "kilo" to "kg",
        "kg" to "kg", "messerspitze" to "Prise",
        "ml" to "ml", "l" to "l", "cl" to "cl", "liter" to "l",
        "el" to "EL", "el." to "EL", "esslöffel" to "EL",
        "tl" to "TL", "teelöffel" to "TL",
        "prise" to "Prise", "prisen" to "Prise",
        "stk" to "Stk.", "stk." to "Stk.", "stück" to "Stk.",
        "bund" to "Bund",
        "pck" to "Pck.", "pck." to "Pck.", "pkg." to "Pck.", "päckchen" to "Pck.",
        "packung" to "Pck.",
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
            val s = p.split('/')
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
        for (part in t.split(Regex("\\s+"))) {
            sum += parsePart(part) ?: return null
        }
        return sum
    }

    /** Menge aus dem Bearbeiten-Feld, auch mit Bruch; 0, wenn nicht erkennbar. */
    fun parseFraction(text: String): Double = parse(text) ?: 0.0

    /** Lässt nur Ziffern stehen (Portionen, Zubereitungs- und Kochzeit). */
    fun clean(text: String): String = text.filter { it.isDigit() }

    /**
     * Formatiert eine Menge für die Anzeige: ab 100 ganzzahlig gerundet, ab 10 mit
     * höchstens einer Nachkommastelle, darunter mit Bruchanteil oder als kurze
     * deutsche Dezimalzahl.
     */
    fun format(value: Double): String = when {
        value.isNaN() || value <= 0.0 -> ""
        value >= 100.0 -> Math.rint(value).toLong().toString()
        value >= 10.0 -> {
            val r = Math.rint(value * 10) / 10.0
            if (r == Math.floor(r)) r.toLong().toString() else "%.1f".format(Locale.GERMANY, r)
        }
        else -> {
            var whole = Math.floor(value + 1e-9).toLong()
            val frac = value - whole
            val glyph = when {
                value < 0.1 -> null
                frac < 0.03 -> ""
                abs(frac - 0.125) < 0.02 -> "⅛"
                abs(frac - 0.25) < 0.03 -> "¼"
                abs(frac - 1.0 / 3.0) < 0.03 -> "⅓"
                abs(frac - 0.5) < 0.03 -> "½"
                abs(frac - 2.0 / 3.0) < 0.03 -> "⅔"
                abs(frac - 0.75) < 0.03 -> "¾"
                frac > 0.97 -> { whole += 1; "" }
                else -> null
            }
            if (glyph != null) {
                if (whole == 0L) glyph else "$whole$glyph"
            } else {
                "%.2f".format(Locale.GERMANY, value).trimEnd('0').trimEnd(',')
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
            "g" -> if (a >= 1000) { a /= 1000; u = "kg" }
            "kg" -> if (a > 0 && a < 1) { a *= 1000; u = "g" }
            "l" -> if (a > 0 && a < 1) { a *= 1000; u = "ml" }
            "ml" -> if (a >= 1000) { a /= 1000; u = "l" }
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
        var line = raw.trim().trimStart('-', '–', '*', '•', '·', ' ', '\t')
        // Zeile vorab bereinigen: erst auf die erste Gruppe, dann auf zwei Gruppen reduzieren
        line = Regex("(\\d+(?:[.,]\\d+)?)\\s*[-–]\\s*\\d+(?:[.,]\\d+)?").replace(line) { it.groupValues[1] }
        line = Regex("(\\d)(\\p{L})").replace(line) { it.groupValues[1] + " " + it.groupValues[2] }
        val tokens = Regex("\\s+").split(line).filter { it.isNotEmpty() }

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
