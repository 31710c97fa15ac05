/*
 * Imports a recipe from a web page by downloading its HTML and scanning the embedded JSON-LD
 * script blocks for the first object typed as a schema.org Recipe. fetch drives the flow: download
 * supplies the page, findRecipe and isRecipe locate the object, and map converts it into a Recipe.
 * While mapping, the recipe image is downloaded separately and stored through ImageStore. Any
 * unusable script block is skipped; only a page without any recipe raises an error.
 */
package de.evnotix.rezeptapp

import android.content.Context
import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object WebImport {

    /** Holt das Rezept von der Seite; das Rezeptbild wird gleich mitgespeichert. */
    fun fetch(context: Context, url: String): Recipe {
        val html = download(url)
        val re = Regex("""<script[^>]*type=["']application/ld\+json["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        for (m in re.findAll(html)) {
            // A block whose JSON fails to parse becomes null and is skipped, so one malformed
            // script does not stop the search in later blocks.
            val node = try { JSONTokener(m.groupValues[1].trim()).nextValue() } catch (e: Exception) { null } ?: continue
            val obj = findRecipe(node) ?: continue
            return map(context, obj, url)
        }
        throw IllegalStateException("Auf dieser Seite wurde kein Rezept gefunden.")
    }

    private fun download(url: String): String {
        val u = URL(url)
        // Only http and https are accepted, so other URL schemes fail here before any connection
        // is opened.
        if (u.protocol != "https" && u.protocol != "http")
            throw IllegalArgumentException("Ungültige Adresse.")
        val conn = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) MeineRezeptApp")
            setRequestProperty("Accept-Language", "de,en;q=0.8")
        }
        try {
            // Any status outside 2xx becomes an exception carrying the code. Redirects have
            // already been followed, so this is the final page's status.
            if (conn.responseCode !in 200..299)
                throw IllegalStateException("Seite nicht erreichbar (${conn.responseCode}).")
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { conn.disconnect() }
    }

    /**
     * Every failure yields null instead of throwing, so a missing image never aborts the recipe
     * import.
     */
    private fun downloadBytes(url: String): ByteArray? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) MeineRezeptApp")
        }
        // The whole body is read first, and anything over 12,000,000 bytes is then discarded as
        // null.
        try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            .takeIf { it.size <= 12_000_000 }
    } catch (_: Exception) { null }

    private fun isRecipe(o: JSONObject): Boolean {
        val t = o.opt("@type")
        return (t is String && t.equals("Recipe", true)) ||
               (t is JSONArray && (0 until t.length()).any { t.optString(it).equals("Recipe", true) })
    }

    private fun findRecipe(node: Any?): JSONObject? = when (node) {
        is JSONObject -> if (isRecipe(node)) node else findRecipe(node.optJSONArray("@graph"))
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { findRecipe(node.opt(it)) }
        else -> null
    }

    private fun clean(s: String): String =
        Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * Reads an ISO 8601 duration as whole minutes, e.g. PT1H30M gives 90 and P1DT2H gives 1440 +
     * 120 = 1560. Seconds are matched but ignored, and any text that does not match gives 0.
     */
    private fun parseDuration(s: String): Int {
        if (s.isBlank()) return 0
        val m = Regex("""P(?:(\d+)D)?(?:T(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?)?""").matchEntire(s.trim())
            ?: return 0
        fun g(i: Int) = m.groupValues[i].toIntOrNull() ?: 0
        return g(1) * 1440 + g(2) * 60 + g(3)
    }

    /**
     * Reduces a JSON-LD value to one string. Arrays use their first element, and objects use url
     * or else name, as found in ImageObject entries.
     */
    private fun firstString(v: Any?): String = when (v) {
        is String -> v
        is Number -> v.toString()
        is JSONArray -> if (v.length() > 0) firstString(v.opt(0)) else ""
        is JSONObject -> v.optString("url", v.optString("name", ""))
        else -> ""
    }

    /**
     * A HowToSection's itemListElement is followed recursively, while a plain step contributes its
     * text, or its name if text is missing. Multi-line strings add one step per non-empty line.
     */
    private fun collectSteps(v: Any?, out: MutableList<String>) {
        when (v) {
            is String -> out.addAll(clean(v).lines().map { it.trim() }.filter { it.isNotEmpty() })
            is JSONArray -> for (i in 0 until v.length()) collectSteps(v.opt(i), out)
            is JSONObject -> {
                if (v.has("itemListElement")) collectSteps(v.opt("itemListElement"), out)
                else v.optString("text", v.optString("name", ""))
                    .takeIf { it.isNotBlank() }?.let { collectSteps(it, out) }
            }
            else -> {}
        }
    }

    private fun map(context: Context, o: JSONObject, url: String): Recipe {
        // Takes the first run of digits in recipeYield, e.g. "6 Portionen" gives 6. The default is
        // 4 when no digits are found.
        val servings = Regex("""\d+""").find(firstString(o.opt("recipeYield")))
            ?.value?.toIntOrNull() ?: 4
        val prep = parseDuration(o.optString("prepTime"))
        var cook = parseDuration(o.optString("cookTime"))
        // totalTime is used only when neither prepTime nor cookTime gives a value, and it is then
        // counted entirely as cooking time.
        if (prep == 0 && cook == 0) cook = parseDuration(o.optString("totalTime"))

        val ia = o.optJSONArray("recipeIngredient") ?: JSONArray()
        val ings = (0 until ia.length()).map { clean(ia.optString(it)) }
            .filter { it.isNotBlank() }.map { Amounts.parseLine(it) }

        val steps = ArrayList<String>()
        collectSteps(o.opt("recipeInstructions"), steps)

        // Bild herunterladen und über den ImageStore als Datei speichern
        val image = firstString(o.opt("image")).takeIf { it.startsWith("http") }
            ?.let { downloadBytes(it) }?.let { ImageStore.importFromBytes(context, it) }

        // image is null when the page gives no http URL, the download fails, or the file exceeds
        // the size limit. A yield of 0 is raised to 1 serving.
        return Recipe(
            title = clean(o.optString("name")),
            category = clean(firstString(o.opt("recipeCategory"))),
            servings = servings.coerceAtLeast(1),
            prepMinutes = prep,
            cookMinutes = cook,
            ingredients = ings,
            instructions = steps.joinToString("\n"),
            notes = clean(o.optString("description")),
            source = url,
            image = image
        )
    }
}
