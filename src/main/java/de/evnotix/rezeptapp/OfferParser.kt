package de.evnotix.rezeptapp

/**
 * Kleiner Interpreter fuer gesprochene Angebote im Freitext-Modus („Butter 1 Euro 95,
 * Milch 1 Euro 39“). Zerlegt den Text an echten Preisen und weist jedem Segment den Preis
 * zu, der danach folgt – wie ein Artikel-Scanner fuer gesprochene Listen.
 *
 * Erkennt deutsche Preise in den gaengigsten gesprochenen Varianten:
 *  - „1 Euro 95“ / „1,95 Euro“ / „1,95 €“ / „1.95 Euro“ → 1,95 €
 *  - „95 Cent“                                          → 0,95 €
 *  - „Butter 1 Euro 95 Milch 1 Euro 39“                 → zwei Angebote
 *
 * Gewicht-Einheiten (z. B. „1 kg“, „1.5 l“) werden NICHT als Preis missverstanden. Text am
 * Ende ohne folgenden Preis wird mit Preis null uebernommen.
 */
object OfferParser {

    // Reihenfolge = Erkennungs-Prioritaet, damit „1 Euro 95“ als Komma-Preis uebernommen wird
    // und nicht erst als „1 Euro“ + freistehende „95“.
    private val priceRe = Regex(
        pattern = (
            "(?i)(\\d+)\\s*(?:euro|eur|€)\\s*(\\d{1,2})(?!\\d)" +           // 1 Euro 95
                "|(\\d+)[,.](\\d{1,2})(?!\\d)" +
                "(?!\\s*(?:l|kg|g|ml|cl|liter|gramm|prozent|%|stk|stück)(?!\\p{L}))" + // 1,95 | 1.95 – keine Gewichtsangabe
                "\\s*(?:euro|eur|€)?" +                                         // optionales Eurozeichen dahinter
                "|(\\d+)\\s*(?:cent|ct)(?!\\p{L})" +                            // 95 Cent
                "|(\\d+)\\s*(?:euro|eur|€)"                                   // 1 Euro
            ),
    )

    /** „1“ → Zehntel, „95“ → Hundertstel interpretieren. */
    private fun cents(s: String): Double = if (s.length == 1) s.toInt() / 10.0 else s.toInt() / 100.0

    /** Kappt Verbindungswoerter/Zeichen am Segmentrand, z. B. „Butter und“ → „Butter“. */
    private fun clean(raw: String): String {
        // Matched case-insensitively and only at segment edges.
        val filler = "und|für|kostet|nur|jetzt|zu|je|pro|statt|aktuell"
        var s = raw.trim()
        var prev: String
        // Repeat until nothing changes, because removing a filler can expose punctuation or
        // another filler, e.g. "und, nur Butter" gives "Butter".
        do {
            prev = s
            s = s.replace(Regex("^[\\s,;:–—.\\-]+"), "")
            s = s.replace(Regex("[\\s,;:–—.\\-]+$"), "")
            // The letter lookahead keeps words that merely start with a filler, such as "Zucker",
            // intact.
            s = s.replace(Regex("(?i)^($filler)(?!\\p{L})\\s*"), "")
            s = s.replace(Regex("(?i)\\s+($filler)$"), "")
        } while (s != prev)
        return s.replaceFirstChar { it.uppercase() }
    }

    /**
     * Zerlegt gesprochenen Text in (Produkt, Preis) – Preis null, wenn keiner erkennbar war.
     * Ausgeschriebene Zahlwoerter wie „zwei euro“ oder „euro zwei“
     * werden vorher auf eine Ziffer abgebildet (echte Ziffern bleiben unveraendert).
     */
    fun parse(spoken: String): List<Pair<String, Double?>> {
        var t = spoken.trim()
        if (t.isEmpty()) return emptyList()
        // „zwei euro“ / „zwei cent“ → „2 euro“ / „2 cent“
        t = t.replace(Regex("(?i)(?<!\\p{L})(\\p{L}+)(\\s+)(euro|cent)(?!\\p{L})")) { m ->
            val n = VoiceIngredients.number(m.groupValues[1])
            // When no number comes back, the match stays as it was.
            if (n != null) "$n${m.groupValues[2]}${m.groupValues[3]}" else m.value
        }
        // „euro zwei“ → „euro 2“
        t = t.replace(Regex("(?i)(euro)(\\s+)(\\p{L}+)(?!\\p{L})")) { m ->
            val n = VoiceIngredients.number(m.groupValues[3])
            if (n != null) "${m.groupValues[1]}${m.groupValues[2]}$n" else m.value
        }
        val out = mutableListOf<Pair<String, Double?>>()
        var last = 0
        priceRe.findAll(t).forEach { m ->
            val g = m.groupValues
            val price = when {
                // A single digit after the euro amount counts as tenths: "1 Euro 5" gives 1.50, "1
                // Euro 95" gives 1.95.
                g[1].isNotEmpty() -> g[1].toDouble() + cents(g[2])
                g[3].isNotEmpty() -> g[3].toDouble() + cents(g[4])
                // "95 Cent" gives 0.95; a bare "2 Euro" falls through to 2.0.
                g[5].isNotEmpty() -> g[5].toDouble() / 100.0
                else -> g[6].toDouble()
            }
            // Text between the previous price and this one is the product; if that segment is
            // empty, this price is dropped.
            val product = clean(t.substring(last, m.range.first))
            if (product.isNotEmpty()) out.add(product to price)
            // range.last is inclusive, hence +1 to start right after the match.
            last = m.range.last + 1
        }
        val tail = clean(t.substring(last))
        if (tail.isNotEmpty()) out.add(tail to null)
        return out
    }

    /** Zum Ansagen ins Transkript: „Produkt – Preis“, Preis weggelassen, wenn null. */
    fun toLines(spoken: String): List<String> = parse(spoken).map { (p, price) ->
        if (price == null) p else "$p – ${formatPrice(price)}"
    }
}
