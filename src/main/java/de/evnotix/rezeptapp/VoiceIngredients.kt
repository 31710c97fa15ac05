/*
 * Turns spoken German ingredient text into separate ingredient lines. toLines first rewrites
 * fraction and article phrases into decimal amounts and splits the text on commas and semicolons.
 * Each token that number can read as a German number word becomes digits. Tokens are then grouped
 * into amount, unit and name using Amounts. toShoppingItems splits these lines again on "und".
 */
package de.evnotix.rezeptapp

object VoiceIngredients {

    private val ones = mapOf(
        "null" to 0, "ein" to 1, "eins" to 1, "eine" to 1, "einen" to 1, "einem" to 1,
        "einer" to 1, "zwei" to 2, "zwo" to 2, "drei" to 3, "vier" to 4, "fünf" to 5,
        "sechs" to 6, "sieben" to 7, "acht" to 8, "neun" to 9, "zehn" to 10, "elf" to 11,
        "zwölf" to 12, "dreizehn" to 13, "vierzehn" to 14, "fünfzehn" to 15, "sechzehn" to 16,
        "siebzehn" to 17, "achtzehn" to 18, "neunzehn" to 19,
    )
    private val tens = mapOf(
        "zwanzig" to 20, "dreißig" to 30, "dreissig" to 30, "vierzig" to 40, "fünfzig" to 50,
        "sechzig" to 60, "siebzig" to 70, "achtzig" to 80, "neunzig" to 90,
    )

    private fun under100(s: String): Int? {
        ones[s]?.let { return it }
        tens[s]?.let { return it }
        // Compound words add the ones part to the tens part, e.g. "dreiundzwanzig" gives 3 + 20 =
        // 23.
        Regex("^(ein|zwei|drei|vier|fünf|sechs|sieben|acht|neun)und(zwanzig|dreißig|dreissig|vierzig|fünfzig|sechzig|siebzig|achtzig|neunzig)$").matchEntire(s)?.let {
            val o = ones[it.groupValues[1]]
            val t = tens[it.groupValues[2]]
            if (o != null && t != null) return o + t
        }
        return null
    }

    private fun under1000(s: String): Int? {
        if (s.isEmpty()) return null
        Regex("^(ein|zwei|drei|vier|fünf|sechs|sieben|acht|neun)?hundert(.*)$").matchEntire(s)?.let {
            // A bare "hundert" counts as 100, and "zweihundertfünf" gives 2 * 100 + 5 = 205. If
            // the remainder is not a number word, the whole word yields null.
            val h = it.groups[1]?.let { g -> ones[g.value] } ?: 1
            val rest = it.groupValues[2]
            val r = if (rest.isNotEmpty()) under100(rest) ?: return null else 0
            return h * 100 + r
        }
        return under100(s)
    }

    /** German number word (single token) to an int. Null if not a number word. */
    fun number(word: String): Int? {
        val s = word.lowercase()
        // The lazy prefix splits at the first "tausend", so "dreitausendzwanzig" gives 3 * 1000 +
        // 20 = 3020, and a bare "tausend" gives 1000.
        Regex("^(.*?)tausend(.*)$").matchEntire(s)?.let {
            val th = if (it.groupValues[1].isEmpty()) 1 else under1000(it.groupValues[1]) ?: return null
            val rest = if (it.groupValues[2].isNotEmpty()) under1000(it.groupValues[2]) ?: return null else 0
            return th * 1000 + rest
        }
        return under1000(s)
    }

    /**
     * Matches case-insensitively, and only where no letter directly precedes or follows, so "halb"
     * inside "Halbfett" is left alone.
     */
    private fun w(p: String) = Regex("(?i)(?<!\\p{L})(?:$p)(?!\\p{L})")

    // fraction / article phrases -> readable amount, applied before splitting
    private val phrases: List<Pair<Regex, String>> = listOf(
        w("anderthalb|eineinhalb") to "1,5",
        w("(?:ein|eine|einen|einem|einer|1) ?(?:halbe|halber|halbes|halben|halb)") to "0,5",
        w("drei ?viertel|3 ?viertel") to "0,75",
        w("(?:ein|eine|einen|einem|einer|1) ?viertel|viertel") to "0,25",
        w("halbe|halber|halbes|halben") to "0,5",
        w("(?:ein|eine) (?:bisschen|wenig)") to "1 Prise",
    )

    /** Spoken list -> ingredient lines. Splits on commas, semicolons, "und" before a
     *  number, and on a new amount following a name. Number words become digits. */
    fun toLines(spoken: String): List<String> {
        var t = spoken.trim()
        // Replacements run in list order, so "drei viertel" becomes "0,75" before the bare
        // "viertel" rule could turn it into "drei 0,25".
        for ((r, repl) in phrases) t = r.replace(t, repl)
        // commas and semicolons separate items, but decimals like "0,5" stay
        t = t.replace(Regex("(?<!\\d),|,(?!\\d)|;"), "\n")
        val result = mutableListOf<String>()
        for (seg in t.split("\n")) {
            // Trailing punctuation is stripped only for the lookup. Tokens that are not number
            // words keep their original form.
            val raw = seg.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .map { number(it.trim('.', '!', '?'))?.toString() ?: it }

            var cur = mutableListOf<String>()
            var seenName = false
            // Emits the collected tokens as one line and resets the name flag for the next item.
            fun flush() {
                if (cur.isNotEmpty()) result.add(cur.joinToString(" "))
                cur = mutableListOf(); seenName = false
            }
            for (i in raw.indices) {
                val tk = raw[i]
                // "und" followed by a number ends the current item and is dropped. "Salz und
                // Pfeffer" stays one line here.
                if (tk.equals("und", true) && i + 1 < raw.size && Amounts.isNumber(raw[i + 1])) {
                    flush(); continue
                }
                when {
                    // A number after a name starts a new item, e.g. "2 Eier 200 g Mehl" gives "2
                    // Eier" and "200 g Mehl".
                    Amounts.isNumber(tk) -> { if (seenName) flush(); cur.add(tk) }
                    Amounts.isUnit(tk) && !seenName -> cur.add(tk)
                    else -> { cur.add(tk); seenName = true }
                }
            }
            // Flushing once per segment keeps any item from spanning a comma or semicolon.
            flush()
        }
        return result
    }

    /** Text -> items for the shopping list: the lines of toLines, further split on "und". */
    fun toShoppingItems(spoken: String) = toLines(spoken)
        .flatMap { l -> l.split(Regex("(?i)\\s+und\\s+")) }
        .map { it.trim() }.filter { it.isNotEmpty() }
}
