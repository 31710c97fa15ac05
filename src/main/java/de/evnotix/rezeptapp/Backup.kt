/*
 * Backup turns the app's data into a ZIP archive and back, passing everything through an in-memory
 * Data snapshot. Data is filled either from RecipeDb (fromDb) or from the archive's backup.json
 * (fromJson), and toJson and writeZip write it out as JSON plus image files under images/. Export
 * goes from the database straight to the archive. Merged export reads an existing archive into a
 * cache staging folder, adds the current database content with mergeInto and writes one combined
 * archive. Import reads the archive, copies staged images into ImageStore and writes into
 * RecipeDb, with isSame keeping duplicate recipes out; both staging folders are deleted in finally
 * blocks.
 */
package de.evnotix.rezeptapp

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sichern und Wiederherstellen: alles als eine .zip-Datei (Rezepte mit Bildern, Kategorien,
 * Einkaufsliste sowie Märkte mit Angeboten).
 */
object Backup {

    // ---- Vergleich NUR nach strengen Angaben (Titel + Felder + Zutaten gleich) --------------

    /** Normalisiert ein Freitext-Feld (Whitespace zusammengefasst, getrimmt). */
    private fun norm(s: String) = s.trim().replace(Regex("\\s+"), " ")

    /**
     * Signatur VOLLSTÄNDIG lokal (reine Stringbearbeitung, kein Speicher-/Bild-Zugriff) – damit
     * der Vergleich schnell ist. Bild/Erstellzeit/ID/Favorit/Bewertung zählen NICHT mit; Menge nur
     * gerundet (Kommazahl sonst unscharf).
     */
    private fun signature(r: Recipe): String {
        // Amounts are scaled by 1000 and rounded, so 0.3333 and 0.33331 both become 333 and count
        // as equal. Instruction lines are normalized and blank lines dropped, so extra empty lines
        // do not change the signature.
        val parts = listOf(
            norm(r.category),
            r.servings.toString(),
            r.prepMinutes.toString(),
            r.cookMinutes.toString(),
            r.difficulty.toString(),
            r.ingredients.joinToString("|") {
                "${Math.round(it.amount * 1000.0)}~${norm(it.unit)}~${norm(it.name)}"
            },
            r.instructions.lines().map { norm(it) }.filter { it.isNotEmpty() }.joinToString("\n"),
            norm(r.notes),
            norm(r.source),
        )
        // A control character separates the fields, so text moved from one field into its
        // neighbour changes the signature unless that text itself contains the character.
        return parts.joinToString("\u0001")
    }

    /**
     * "Gleiches Rezept" = gleicher Titel (ohne Groß/Klein, ohne Leerzeichen-Unterschiede) UND
     * gleiche Signatur.
     */
    fun isSame(a: Recipe, b: Recipe): Boolean =
        norm(a.title).equals(norm(b.title), ignoreCase = true) && signature(a) == signature(b)

    /**
     * added counts recipes that were taken over, and skipped counts recipes rejected as duplicates
     * by isSame.
     */
    data class Result(val added: Int, val skipped: Int)

    // ---- In-Memory-Daten ---------------------------------------------------------------------

    private class Data {
        val categories = mutableListOf<String>()
        val recipes = mutableListOf<Recipe>()
        /** (Text, erledigt) */
        val shopping = mutableListOf<Pair<String, Boolean>>()
        /** Marktname -> Liste (produkt, preis, erstelltAm) */
        val markets = linkedMapOf<String, MutableList<Triple<String, Double?, Long>>>()
    }

    // ---- JSON <-> Objekte --------------------------------------------------------------------

    private fun recipeToJson(r: Recipe): JSONObject = JSONObject().apply {
        // These key names must match the ones jsonToRecipe reads, for example "prep", "cook" and
        // "created".
        put("title", r.title); put("category", r.category)
        put("servings", r.servings); put("prep", r.prepMinutes); put("cook", r.cookMinutes)
        put("difficulty", r.difficulty); put("rating", r.rating); put("favorite", r.favorite)
        put("ingredients", RecipeDb.ingredientsToJson(r.ingredients))
        put("instructions", r.instructions); put("notes", r.notes); put("source", r.source)
        // image is omitted when it is null, and jsonToRecipe uses has("image") to get null back.
        if (r.image != null) put("image", r.image)
        put("created", r.createdAt)
    }

    /**
     * id 0 marks the recipe as new for saveRecipe. Missing fields fall back to 4 servings,
     * difficulty 1 and the current time as creation time.
     */
    private fun jsonToRecipe(o: JSONObject): Recipe = Recipe(
        id = 0,
        title = o.optString("title"), category = o.optString("category"),
        servings = o.optInt("servings", 4), prepMinutes = o.optInt("prep"), cookMinutes = o.optInt("cook"),
        difficulty = o.optInt("difficulty", 1), rating = o.optInt("rating"),
        favorite = o.optBoolean("favorite"),
        ingredients = RecipeDb.ingredientsFromJson(o.optJSONArray("ingredients") ?: JSONArray()),
        instructions = o.optString("instructions"), notes = o.optString("notes"),
        source = o.optString("source"), image = if (o.has("image")) o.getString("image") else null,
        createdAt = o.optLong("created", System.currentTimeMillis()),
    )

    private fun fromDb(db: RecipeDb): Data {
        val d = Data()
        d.categories.addAll(db.categories())
        d.recipes.addAll(db.allRecipes())
        for (item in db.shopping()) d.shopping.add(item.text to item.checked)
        // All offers are loaded once and then split per market by marketId. A later market with
        // the same name replaces the earlier entry.
        val offersAll = db.offers()
        db.markets().forEach { m ->
            d.markets[m.name] = offersAll.filter { it.marketId == m.id }
                .map { Triple(it.product, it.price, it.createdAt) }.toMutableList()
        }
        return d
    }

    private fun fromJson(root: JSONObject): Data {
        // require throws IllegalArgumentException when the app marker is missing or different, so
        // foreign JSON is rejected before anything is read.
        require(root.optString("app") == "GerhardsRezeptApp") { "Diese Datei stammt nicht aus Gerhards RezeptApp." }
        val d = Data()
        // Each section is optional, and a missing array simply leaves that list empty.
        root.optJSONArray("categories")?.let { a -> for (i in 0 until a.length()) d.categories.add(a.getString(i)) }
        root.optJSONArray("recipes")?.let { a -> for (i in 0 until a.length()) d.recipes.add(jsonToRecipe(a.getJSONObject(i))) }
        root.optJSONArray("shopping")?.let { a -> for (i in 0 until a.length()) {
            val o = a.getJSONObject(i); d.shopping.add(o.optString("text") to o.optBoolean("checked"))
        } }
        root.optJSONArray("markets")?.let { a -> for (i in 0 until a.length()) {
            val m = a.getJSONObject(i)
            val offers = mutableListOf<Triple<String, Double?, Long>>()
            val oa = m.optJSONArray("offers") ?: JSONArray()
            for (j in 0 until oa.length()) {
                val o = oa.getJSONObject(j)
                // A missing price becomes null, matching toJson, which leaves price out for null
                // values.
                offers.add(Triple(o.optString("product"), if (o.has("price")) o.getDouble("price") else null,
                    o.optLong("created", System.currentTimeMillis())))
            }
            // If the file lists the same market name twice, the later offers list replaces the
            // earlier one.
            d.markets[m.optString("name")] = offers
        } }
        return d
    }

    private fun toJson(d: Data): JSONObject = JSONObject().apply {
        // The version number is written, but fromJson does not check it.
        put("app", "GerhardsRezeptApp"); put("version", 2)
        put("categories", JSONArray(d.categories))
        put("recipes", JSONArray().apply { d.recipes.forEach { put(recipeToJson(it)) } })
        put("shopping", JSONArray().apply { d.shopping.forEach { put(JSONObject().put("text", it.first).put("checked", it.second)) } })
        put("markets", JSONArray().apply { d.markets.forEach { (name, offers) ->
            put(JSONObject().put("name", name).put("offers", JSONArray().apply {
                offers.forEach { put(JSONObject().put("product", it.first).put("created", it.third).apply { if (it.second != null) put("price", it.second!!) }) }
            })) } })
    }

    // ---- ZIP schreiben / lesen ---------------------------------------------------------------

    private fun writeZip(out: OutputStream, d: Data, resolve: (String) -> File?) {
        // use closes the ZipOutputStream, which also closes out, even when an exception is thrown.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("backup.json"))
            // The JSON is written with an indent of 2 and encoded as UTF-8.
            zip.write(toJson(d).toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // Images are tracked by file name only, so each name is stored once, and recipes that
            // share a file produce one entry.
            val seen = mutableSetOf<String>()
            for (img in d.recipes.mapNotNull { it.image }) {
                val f = resolve(img) ?: continue
                // Image files that cannot be resolved or do not exist are skipped, while the
                // recipe keeps its image reference.
                if (!f.exists() || !seen.add(f.name)) continue
                zip.putNextEntry(ZipEntry("images/${f.name}"))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /** Liest eine Sicherungs-ZIP: Bilder direkt nach [staging], liefert den JSON-Text. */
    private fun readZip(input: InputStream, staging: File): String? {
        var json: String? = null
        ZipInputStream(input).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    // readBytes reads only up to the end of the current entry. If the archive
                    // holds several backup.json entries, the last one wins.
                    if (e.name == "backup.json") json = zin.readBytes().toString(Charsets.UTF_8)
                    else if (e.name.startsWith("images/")) {
                        // Only the last path segment is kept, so "images/a/b.jpg" lands as "b.jpg"
                        // directly inside staging.
                        File(staging, File(e.name).name).outputStream().use { zin.copyTo(it) }
                    }
                }
                e = zin.nextEntry
            }
        }
        // null means the archive had no backup.json, and both callers turn that into
        // IllegalArgumentException.
        return json
    }

    /** Prüft, ob [file] innerhalb des Ordners [dir] liegt. */
    private fun isInside(dir: File, file: File): Boolean {
        // Canonical paths resolve ".." and symbolic links first. Only strict ancestors are
        // checked, so passing dir itself as file returns false.
        val base = dir.canonicalFile
        var p: File? = file.canonicalFile.parentFile
        while (p != null) {
            if (p == base) return true
            p = p.parentFile
        }
        return false
    }

    // ---- Öffentliche Aktionen ----------------------------------------------------------------

    /** Exportiert ALLES (Rezepte, Bilder, Kategorien, Einkaufsliste, Märkte) als .zip. */
    fun export(context: Context, db: RecipeDb, out: OutputStream) {
        writeZip(out, fromDb(db)) { name -> ImageStore.file(context, name) }
    }

    /**
     * ZUSAMMENFÜHREN: vorhandene Sicherung + alles Aktuelle
     * -> neue .zip; in der zusammengeführten Datei kommt jedes Rezept jeweils nur EINMAL vor.
     * Gibt an, wie viele neu dazukamen / wie viele bereits enthalten waren.
     */
    fun exportMerged(context: Context, db: RecipeDb, existing: InputStream, out: OutputStream): Result {
        // The nanoTime suffix gives each call its own folder.
        val staging = File(context.cacheDir, "merge_${System.nanoTime()}").apply { mkdirs() }
        try {
            val json = readZip(existing, staging) ?: throw IllegalArgumentException("Keine gültige Sicherungsdatei.")
            val base = fromJson(JSONObject(json))
            // mergeInto changes base in place, so current database content is added into the old
            // backup, not the other way round.
            val result = mergeInto(base, fromDb(db))
            // Images come from the old backup's staging copy first and from ImageStore only when
            // no staged file has that name.
            writeZip(out, base) { name ->
                val fromStaging = File(staging, File(name).name)
                if (fromStaging.exists()) fromStaging else ImageStore.file(context, name)
            }
            return result
        } finally {
            staging.deleteRecursively()
        }
    }

    /** Führt [add] in [base] zusammen (Rezepte nur, wenn noch kein gleiches da ist) und gibt die Zählung zurück. */
    private fun mergeInto(base: Data, add: Data): Result {
        var added = 0; var skipped = 0
        // Categories are compared without case, so if "Suppe" is already present, "suppe" is not
        // added.
        for (c in add.categories) if (base.categories.none { it.equals(c, true) }) base.categories.add(c)
        // Rezepte: nur ergänzen, wenn noch kein gleiches Rezept vorkommt.
        for (r in add.recipes) {
            // base grows as recipes are added, so a duplicate later in add is also counted as
            // skipped.
            if (base.recipes.any { isSame(it, r) }) { skipped++; continue }   // gleicher Titel + gleiche Daten = gleich
            base.recipes.add(r); added++
        }
        // Shopping entries are compared by text without case. On a match, the checked flag already
        // in base stays.
        for (s in add.shopping) if (base.shopping.none { it.first.equals(s.first, true) }) base.shopping.add(s)
        for ((name, offers) in add.markets) {
            // The market name is matched without case, and the existing spelling of the key is
            // kept.
            val target = base.markets.keys.firstOrNull { it.equals(name, true) } ?: name
            val list = base.markets.getOrPut(target) { mutableListOf() }
            // An offer counts as already present when product and price are equal exactly.
            // Creation time is ignored, so (Milch, 1.19) is skipped whatever its timestamp.
            for (o in offers) if (list.none { it.first == o.first && it.second == o.second }) list.add(o)
        }
        return Result(added, skipped)
    }

    /**
     * Importiert eine .zip-Sicherung. Bilder werden richtig übernommen.
     * @param replace true = vorher ALLES löschen; false = dazu ergänzen.
     */
    fun import_(context: Context, db: RecipeDb, input: InputStream, replace: Boolean): Result {
        val staging = File(context.cacheDir, "import_${System.nanoTime()}").apply { mkdirs() }
        try {
            val json = readZip(input, staging)
                ?: throw IllegalArgumentException("Keine gültige Sicherungsdatei.")
            val data = fromJson(JSONObject(json))

            // Gegenvergleich mit dem, was schon auf dem Gerät steht – nur beim Ergänzen.
            val existing = ArrayList(if (replace) emptyList() else db.allRecipes())
            // Besides clearing the database, every file in the ImageStore folder is deleted. If
            // listFiles returns null, nothing is deleted.
            if (replace) { db.clearAll(); ImageStore.dir(context).listFiles()?.forEach { it.delete() } }

            data.categories.forEach { db.addCategory(it) }
            var added = 0; var skipped = 0
            for (r in data.recipes) {
                // Skipped recipes are rejected before the image step, so their images are not
                // copied.
                if (existing.any { isSame(it, r) }) { skipped++; continue }      // schon bekannt -> nicht doppeln!
                r.image?.let { img ->
                    val f = File(staging, File(img).name)
                    val dest = ImageStore.file(context, img)
                    // The image is copied only when a staged file exists and the target lies
                    // inside the ImageStore folder. Otherwise the recipe is saved with its
                    // reference but no file.
                    if (f.exists() && isInside(ImageStore.dir(context), dest)) f.copyTo(dest, overwrite = true)
                }
                db.saveRecipe(r.copy(id = 0))
                // Adding to existing means a second identical recipe later in the same file counts
                // as skipped.
                existing.add(r)                  // auch neue Duplikate innerhalb der Datei erkennen
                added++
            }
            // Beim Ergänzen Einkaufseinträge mit schon vorhandenem Text überspringen.
            for ((text, checked) in data.shopping) {
                // db.shopping() is queried for every item, so entries added earlier in this loop
                // count too. With replace, every entry is added, including repeats inside the
                // file.
                if (!replace && db.shopping().any { it.text.equals(text, true) }) continue
                db.addShopping(text, checked)
            }
            data.markets.forEach { (name, offers) ->
                val mid = db.addMarket(name)
                // Offers are added only when addMarket returns a non-negative id.
                if (mid >= 0) {
                    // have is read once per market, so identical offers within one market of the
                    // file are not checked against each other.
                    val have = db.offers().filter { it.marketId == mid }
                    offers.forEach { (product, price, created) ->
                        if (have.none { it.product == product && it.price == price }) db.addOffer(mid, product, price, created)
                    }
                }
            }
            // Runs only after every market from the file has been processed.
            db.ensureDefaultMarkets()
            // Only recipes are counted, not categories, shopping entries or offers.
            return Result(added, skipped)
        } finally {
            staging.deleteRecursively()
        }
    }
}
