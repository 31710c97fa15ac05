/*
 * Stores the app's recipes, categories, shopping list, markets and price offers in one SQLite
 * database and maps rows to and from Kotlin objects. onCreate builds the current schema and seeds
 * categories and markets, and onUpgrade brings older files up to version 4 step by step. Every
 * public accessor is @Synchronized on this helper, so calls from different threads run one after
 * another, and nested calls such as ensureDefaultMarkets into addMarket re-enter the same monitor.
 * Ingredients live as a JSON array in one text column and are converted by the companion
 * functions.
 */
package de.evnotix.rezeptapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class RecipeDb(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "rezepte.db", null, 4) {

    /**
     * Builds the schema for a fresh install. The seeded categories get positions 1 to 10 in list
     * order, which categories() then returns first.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE recipes (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, category TEXT NOT NULL DEFAULT '', servings INTEGER NOT NULL DEFAULT 4, prep INTEGER NOT NULL DEFAULT 0, cook INTEGER NOT NULL DEFAULT 0, difficulty INTEGER NOT NULL DEFAULT 1, rating INTEGER NOT NULL DEFAULT 0, favorite INTEGER NOT NULL DEFAULT 0, ingredients TEXT NOT NULL DEFAULT '[]', instructions TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', image TEXT, created INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE categories (name TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE shopping (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, checked INTEGER NOT NULL DEFAULT 0)")
        listOf(
            "Vorspeisen", "Hauptgerichte", "Beilagen", "Suppen", "Salate",
            "Desserts", "Kuchen & Torten", "Brot & Brötchen", "Getränke", "Sonstiges"
        ).forEachIndexed { i, c ->
            db.execSQL("INSERT OR IGNORE INTO categories(name, position) VALUES (?, ?)", arrayOf<Any>(c, i + 1))
        }
        createMarketTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The else-if matters: a version-1 file gets the markets table from createMarketTables
        // already with a position column, so adding that column again would fail.
        if (oldVersion < 2) createMarketTables(db)
        else if (oldVersion < 3) {
            // existing markets get their insertion order as position
            db.execSQL("ALTER TABLE markets ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
            db.execSQL("UPDATE markets SET position = id")
        }
        if (oldVersion < 4) {
            // categories gain a position column; keep the previous alphabetical order
            db.execSQL("ALTER TABLE categories ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
            // Names are read first and written back afterwards; ranking case-insensitively gives,
            // for example, "apfel" position 1 and "Brot" position 2.
            val names = ArrayList<String>()
            db.rawQuery("SELECT name FROM categories ORDER BY name COLLATE NOCASE ASC", null).use { c ->
                while (c.moveToNext()) names.add(c.getString(0))
            }
            names.forEachIndexed { i, n ->
                db.execSQL("UPDATE categories SET position = ? WHERE name = ?", arrayOf<Any>(i + 1, n))
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS and INSERT OR IGNORE let this run on both the fresh-install and
     * the upgrade path without failing on tables or markets that already exist.
     */
    private fun createMarketTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS markets (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, position INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS offers (id INTEGER PRIMARY KEY AUTOINCREMENT, market_id INTEGER NOT NULL, product TEXT NOT NULL, price REAL, created INTEGER NOT NULL DEFAULT 0)")
        defaultMarkets.forEachIndexed { i, m ->
            db.execSQL("INSERT OR IGNORE INTO markets(name, position) VALUES (?, ?)", arrayOf<Any>(m, i + 1))
        }
    }

    // --- Offers & markets -------------------------------------------------

    @Synchronized
    fun markets(): List<Market> {
        val out = mutableListOf<Market>()
        // Position decides the order, and id breaks ties, such as rows that share the default
        // position 0.
        readableDatabase.query("markets", null, null, null, null, null, "position ASC, id ASC").use {
            while (it.moveToNext()) out += Market(
                id = it.getLong(it.getColumnIndexOrThrow("id")),
                name = it.getString(it.getColumnIndexOrThrow("name"))
            )
        }
        return out
    }

    /** Adds a new market at the end of the list; returns the existing id for duplicates and -1 for blank names. */
    @Synchronized
    fun addMarket(name: String): Long {
        val clean = name.trim()
        if (clean.isEmpty()) return -1
        val db = writableDatabase
        var next = 1L
        // Places the new market after the last one: with positions 1, 2 and 5 the next is 6, and
        // on an empty table COALESCE turns the missing maximum into 0, giving 1.
        db.rawQuery("SELECT COALESCE(MAX(position), 0) + 1 FROM markets", null).use { if (it.moveToFirst()) next = it.getLong(0) }
        val id = db.insertWithOnConflict(
            "markets", null,
            ContentValues().apply { put("name", clean); put("position", next) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
        // With CONFLICT_IGNORE, a name that violates the UNIQUE constraint inserts nothing and
        // yields -1, so the existing row's id is looked up instead.
        if (id != -1L) return id
        return db.query("markets", arrayOf("id"), "name=?", arrayOf(clean), null, null, null).use {
            if (it.moveToFirst()) it.getLong(0) else -1L
        }
    }

    /**
     * Writes the raw value without shifting other markets, so callers must renumber every market
     * themselves to keep positions distinct.
     */
    @Synchronized
    fun setMarketPosition(id: Long, position: Int) {
        writableDatabase.update("markets", ContentValues().apply { put("position", position) }, "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun renameMarket(id: Long, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        // If another market already has this name, CONFLICT_IGNORE skips the update and the old
        // name stays.
        writableDatabase.updateWithOnConflict(
            "markets", ContentValues().apply { put("name", clean) },
            "id=?", arrayOf(id.toString()), SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /** Removes a market together with all of its offers. */
    @Synchronized
    fun deleteMarket(id: Long) {
        val db = writableDatabase
        // Offers are deleted by market_id before the market row itself, so no offer keeps pointing
        // at the removed id.
        db.delete("offers", "market_id=?", arrayOf(id.toString()))
        db.delete("markets", "id=?", arrayOf(id.toString()))
    }

    /** Adds the default markets, but only while no market exists at all. */
    @Synchronized
    fun ensureDefaultMarkets() {
        // Goes through addMarket, so the defaults land at positions 1, 2, 3 and so on in list
        // order.
        if (markets().isEmpty()) defaultMarkets.forEach { addMarket(it) }
    }

    @Synchronized
    fun offers(): List<Offer> {
        val out = mutableListOf<Offer>()
        // Newest first, since AUTOINCREMENT ids only grow.
        readableDatabase.query("offers", null, null, null, null, null, "id DESC").use {
            val priceCol = it.getColumnIndexOrThrow("price")
            while (it.moveToNext()) out += Offer(
                id = it.getLong(it.getColumnIndexOrThrow("id")),
                marketId = it.getLong(it.getColumnIndexOrThrow("market_id")),
                product = it.getString(it.getColumnIndexOrThrow("product")),
                price = if (it.isNull(priceCol)) null else it.getDouble(priceCol),
                createdAt = it.getLong(it.getColumnIndexOrThrow("created"))
            )
        }
        return out
    }

    /**
     * Shared by insert and update so both trim the product and store a null price as SQL NULL.
     */
    private fun offerValues(marketId: Long, product: String, price: Double?, created: Long) = ContentValues().apply {
        put("market_id", marketId)
        put("product", product.trim())
        if (price == null) putNull("price") else put("price", price)
        put("created", created)
    }

    @Synchronized
    fun addOffer(marketId: Long, product: String, price: Double?, created: Long = System.currentTimeMillis()) {
        if (product.isBlank()) return
        writableDatabase.insert("offers", null, offerValues(marketId, product, price, created))
    }

    @Synchronized
    fun updateOffer(o: Offer) {
        // Overwrites market, product, price and creation time of the row matching o.id, and leaves
        // the other rows as they are.
        writableDatabase.update("offers", offerValues(o.marketId, o.product, o.price, o.createdAt), "id=?", arrayOf(o.id.toString()))
    }

    @Synchronized
    fun deleteOffer(id: Long) {
        writableDatabase.delete("offers", "id=?", arrayOf(id.toString()))
    }

    /** Deletes all offers of one market. */
    @Synchronized
    fun clearOffers(marketId: Long) {
        writableDatabase.delete("offers", "market_id=?", arrayOf(marketId.toString()))
    }

    @Synchronized
    fun allRecipes(): List<Recipe> {
        val list = mutableListOf<Recipe>()
        // Titles are sorted case-insensitively, so "apfelkuchen" comes before "Brot".
        readableDatabase.query("recipes", null, null, null, null, null, "title COLLATE NOCASE ASC").use {
            while (it.moveToNext()) list.add(read(it))
        }
        return list
    }

    /**
     * Text columns that are NULL become an empty string, so Recipe fields never hold null apart
     * from image.
     */
    private fun Cursor.s(col: String): String = getString(getColumnIndexOrThrow(col)) ?: ""
    private fun Cursor.i(col: String): Int = getInt(getColumnIndexOrThrow(col))

    private fun read(c: Cursor) = Recipe(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        title = c.s("title"),
        category = c.s("category"),
        servings = c.i("servings"),
        prepMinutes = c.i("prep"),
        cookMinutes = c.i("cook"),
        difficulty = c.i("difficulty"),
        rating = c.i("rating"),
        favorite = c.i("favorite") == 1,
        ingredients = ingredientsFromJson(c.s("ingredients")),
        instructions = c.s("instructions"),
        notes = c.s("notes"),
        source = c.s("source"),
        image = c.getColumnIndexOrThrow("image").let { idx -> if (c.isNull(idx)) null else c.getString(idx) },
        createdAt = c.getLong(c.getColumnIndexOrThrow("created"))
    )

    /**
     * Id 0 marks a new recipe and returns the id SQLite assigns; any other id updates that row and
     * returns the id unchanged, even if no row matched.
     */
    @Synchronized
    fun saveRecipe(r: Recipe): Long {
        val cv = ContentValues().apply {
            put("title", r.title)
            put("category", r.category.trim())
            put("servings", r.servings)
            put("prep", r.prepMinutes)
            put("cook", r.cookMinutes)
            put("difficulty", r.difficulty)
            put("rating", r.rating)
            put("favorite", if (r.favorite) 1 else 0)
            put("ingredients", ingredientsToJson(r.ingredients).toString())
            put("instructions", r.instructions)
            put("notes", r.notes)
            put("source", r.source)
            put("image", r.image)
            put("created", r.createdAt)
        }
        // Makes sure the recipe's category shows up in categories(); an existing name is left
        // untouched, a new one goes to the end.
        if (r.category.isNotBlank()) addCategory(r.category)
        val db = writableDatabase
        return if (r.id == 0L) db.insertOrThrow("recipes", null, cv)
        else { db.update("recipes", cv, "id=?", arrayOf(r.id.toString())); r.id }
    }

    @Synchronized
    fun deleteRecipe(id: Long) {
        writableDatabase.delete("recipes", "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun categories(): List<String> {
        val list = mutableListOf<String>()
        // The schema lists name before position, so column 0 is the name, and the column ALTER
        // adds during an upgrade goes to the end of the table.
        readableDatabase.query("categories", null, null, null, null, null, "position ASC, name COLLATE NOCASE ASC").use {
            while (it.moveToNext()) list.add(it.getString(0))
        }
        return list
    }

    @Synchronized
    fun addCategory(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        val db = writableDatabase
        var next = 1L
        // Same next-position rule as addMarket; a duplicate name is ignored and keeps its current
        // position.
        db.rawQuery("SELECT COALESCE(MAX(position), 0) + 1 FROM categories", null).use { if (it.moveToFirst()) next = it.getLong(0) }
        db.insertWithOnConflict(
            "categories", null,
            ContentValues().apply { put("name", clean); put("position", next) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    @Synchronized
    fun setCategoryPosition(name: String, position: Int) {
        writableDatabase.update("categories", ContentValues().apply { put("position", position) }, "name=?", arrayOf(name))
    }

    /** Renames a category and migrates all recipes using the old name. */
    @Synchronized
    fun renameCategory(old: String, new: String) {
        val clean = new.trim()
        // The check for no change is exact and case-sensitive, so "suppen" to "Suppen" still runs.
        if (clean.isEmpty() || clean == old) return
        val db = writableDatabase
        // The transaction makes the category change and the recipe update succeed or fail
        // together, so recipes never point at a name that has gone.
        db.beginTransaction()
        try {
            val taken = db.query("categories", arrayOf("name"), "name=?", arrayOf(clean), null, null, null).use { it.moveToFirst() }
            // Renaming onto an existing name merges the two: "Suppen" to "Salate" removes the
            // "Suppen" row and moves its recipes to "Salate".
            if (taken) db.delete("categories", "name=?", arrayOf(old))
            else db.update("categories", ContentValues().apply { put("name", clean) }, "name=?", arrayOf(old))
            db.update("recipes", ContentValues().apply { put("category", clean) }, "category=?", arrayOf(old))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun deleteCategory(name: String) {
        val db = writableDatabase
        db.delete("categories", "name=?", arrayOf(name))
        // Recipes of the removed category are left with an empty category rather than deleted.
        db.update("recipes", ContentValues().apply { put("category", "") }, "category=?", arrayOf(name))
    }

    @Synchronized
    fun shopping(): List<ShoppingItem> {
        val list = mutableListOf<ShoppingItem>()
        // Items come back in the order they were added.
        readableDatabase.query("shopping", null, null, null, null, null, "id ASC").use {
            while (it.moveToNext()) list.add(
                ShoppingItem(
                    id = it.getLong(it.getColumnIndexOrThrow("id")),
                    text = it.getString(it.getColumnIndexOrThrow("text")),
                    checked = it.getInt(it.getColumnIndexOrThrow("checked")) == 1
                )
            )
        }
        return list
    }

    @Synchronized
    fun addShopping(text: String, checked: Boolean = false) {
        if (text.isBlank()) return
        writableDatabase.insert("shopping", null, ContentValues().apply {
            put("text", text.trim()); put("checked", if (checked) 1 else 0)
        })
    }

    @Synchronized
    fun setShoppingChecked(id: Long, checked: Boolean) {
        writableDatabase.update("shopping", ContentValues().apply { put("checked", if (checked) 1 else 0) }, "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun deleteShopping(id: Long) {
        writableDatabase.delete("shopping", "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun clearCheckedShopping() {
        // Removes only ticked items; setShoppingChecked and addShopping store ticked as 1.
        writableDatabase.delete("shopping", "checked=1", null)
    }

    @Synchronized
    fun clearShopping() {
        writableDatabase.delete("shopping", null, null)
    }

    /**
     * Empties every table, including seeded categories and markets, which come back only through
     * later addCategory, saveRecipe or ensureDefaultMarkets calls. AUTOINCREMENT ids are not
     * reset, so new rows continue after the old highest id.
     */
    @Synchronized
    fun clearAll() {
        val db = writableDatabase
        db.delete("recipes", null, null)
        db.delete("categories", null, null)
        db.delete("shopping", null, null)
        db.delete("offers", null, null)
        db.delete("markets", null, null)
    }

    companion object {
        /**
         * Each ingredient becomes an object with the short keys a (amount), u (unit) and n (name),
         * which ingredientsFromJson reads back.
         */
        fun ingredientsToJson(list: List<Ingredient>): JSONArray = JSONArray().apply {
            list.forEach { put(JSONObject().put("a", it.amount).put("u", it.unit).put("n", it.name)) }
        }

        /**
         * Any parse failure, such as invalid JSON or an element that is not an object, gives an
         * empty list rather than an exception.
         */
        fun ingredientsFromJson(text: String): List<Ingredient> = try {
            ingredientsFromJson(JSONArray(text))
        } catch (_: Exception) {
            emptyList()
        }

        /**
         * Missing keys fall back to amount 0.0 and empty strings, but a non-object element throws
         * here; only the text overload catches that.
         */
        fun ingredientsFromJson(a: JSONArray): List<Ingredient> = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Ingredient(o.optDouble("a", 0.0), o.optString("u", ""), o.optString("n", ""))
        }
    }
}
