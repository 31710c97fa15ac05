/*
 * Holds the recipe app's screen state as Compose state and runs its database and image work on one
 * background executor. Each change follows one pattern: a bg block writes to the database, calls
 * reloadNow to refresh all five lists, then posts any callback or selection reset to the main
 * thread. A failure inside a bg block becomes a long toast rather than a crash. visible() builds
 * the shown recipe list from query, selectedCategory and sort. Web import runs on a separate
 * thread and reports back through importing, draft and openDraftEvent.
 */
package de.evnotix.rezeptapp

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RecipeViewModel(app: Application) : AndroidViewModel(app) {

    val db = RecipeDb(app)
    private val ctx: Context get() = getApplication()

    /** Alle Datenbank- und Dateioperationen laufen weg vom Hauptthread. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * toast and post both go through this handler, so UI work and callbacks land on the main
     * thread whichever thread asked for them.
     */
    private val main = Handler(Looper.getMainLooper())

    // Queued tasks still run; the thread ends once they are done.
    override fun onCleared() { io.shutdown() }

    fun toast(msg: String) { main.post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() } }

    /**
     * The executor has a single thread, so bg blocks run one at a time in the order they were
     * submitted. A reload queued after a write therefore sees that write. An exception shows its
     * message, or the class name when the message is null, and the next task still runs.
     */
    fun bg(block: () -> Unit) = io.execute {
        try { block() } catch (e: Exception) { toast(e.message ?: "Fehler: ${e.javaClass.simpleName}") }
    }

    fun post(block: () -> Unit) { main.post { block() } }

    var recipes by mutableStateOf<List<Recipe>>(emptyList()); private set
    var categories by mutableStateOf<List<String>>(emptyList()); private set
    var shopping by mutableStateOf<List<ShoppingItem>>(emptyList()); private set
    var markets by mutableStateOf<List<Market>>(emptyList()); private set
    var offers by mutableStateOf<List<Offer>>(emptyList()); private set
    var selectedMarketId by mutableStateOf<Long?>(null)

    var query by mutableStateOf("")
    var selectedCategory by mutableStateOf<String?>(null)
    var sort by mutableStateOf(SortMode.TITLE)

    var draft by mutableStateOf<Recipe?>(null)     // gerade bearbeiteter/neuer Rezept-Entwurf
    var importing by mutableStateOf(false)
    var showWebImport by mutableStateOf(false)
    /** Navigations-Auftrag nach einem Web-Import (true -> Editor öffnen). */
    var openDraftEvent by mutableStateOf(false)
    /** Zuletzt gewählter Reiter des Einkaufsbildschirms. */
    var shoppingSection by mutableStateOf(0)
    /** Anstoß, direkt den Angebote-Reiter der Einkaufsliste zu öffnen. */
    var openOffersEvent by mutableStateOf(false)

    /**
     * The lists stay empty until this queued reload has finished.
     */
    init { reload() }

    /**
     * Call this only from code that is already on the io thread. reload() is the version that
     * queues it. All five queries finish before any field is assigned.
     */
    fun reloadNow() {
        val r = db.allRecipes(); val c = db.categories(); val s = db.shopping()
        val ma = db.markets(); val of = db.offers()
        recipes = r; categories = c; shopping = s; markets = ma; offers = of
    }

    fun reload() = bg { reloadNow() }

    /**
     * The favorite and category filters apply before the text match. For example, the query "
     * Pasta " becomes "pasta" and matches title, category, notes or any ingredient name, ignoring
     * case.
     */
    fun visible(favoritesOnly: Boolean): List<Recipe> {
        val q = query.trim().lowercase()
        val filtered = recipes.filter { r ->
            if (favoritesOnly && !r.favorite) return@filter false
            if (selectedCategory != null && r.category != selectedCategory) return@filter false
            if (q.isEmpty()) true
            else r.title.lowercase().contains(q) ||
                 r.category.lowercase().contains(q) ||
                 r.notes.lowercase().contains(q) ||
                 r.ingredients.any { it.name.lowercase().contains(q) }
        }
        return when (sort) {
            SortMode.TITLE -> filtered.sortedBy { it.title.lowercase() }
            SortMode.NEWEST -> filtered.sortedByDescending { it.createdAt }
            // Recipes with equal ratings are ordered by lowercase title.
            SortMode.RATING -> filtered.sortedWith(compareByDescending<Recipe> { it.rating }.thenBy { it.title.lowercase() })
            // Recipes are ordered by the sum of prep and cook minutes, so 10+20=30 comes before
            // 15+20=35.
            SortMode.TIME -> filtered.sortedBy { it.prepMinutes + it.cookMinutes }
        }
    }

    /** Bild nur löschen, wenn kein verbleibendes Rezept es noch verwendet
        (wichtig, damit ein Rezept und seine Kopie nicht dasselbe Bild verlieren). */
    private fun cleanupImage(name: String?) {
        // This asks the database rather than the cached list, so it must run after the save or
        // delete that dropped the reference.
        if (name != null && db.allRecipes().none { it.image == name }) ImageStore.delete(ctx, name)
    }

    fun save(r: Recipe, done: (Long) -> Unit) = bg {
        // The old image name is read from the cached list before saving. A recipe that is not in
        // the list yet gives null here, so nothing is cleaned up.
        val old = recipes.find { it.id == r.id }?.image
        val id = db.saveRecipe(r)
        reloadNow()
        // cleanupImage runs only when the image name changed, and it still keeps a file that
        // another recipe uses.
        if (old != null && old != r.image) cleanupImage(old)
        post { done(id) }
    }

    fun delete(id: Long, done: () -> Unit) = bg {
        // The image name is captured before the row is deleted, because afterwards the lookup
        // would find nothing.
        val img = recipes.find { it.id == id }?.image
        db.deleteRecipe(id)
        reloadNow()
        cleanupImage(img)
        post { done() }
    }

    fun toggleFavorite(r: Recipe) = bg { db.saveRecipe(r.copy(favorite = !r.favorite)); reloadNow() }

    fun setRating(r: Recipe, rating: Int) = bg { db.saveRecipe(r.copy(rating = rating)); reloadNow() }

    /** Duplicates a recipe, including a copied image file. Returns the new id via callback. */
    fun duplicate(r: Recipe, done: (Long) -> Unit) = bg {
        // The duplicate gets its own copied file, so deleting either recipe later leaves the other
        // one's image intact.
        val img = r.image?.let { ImageStore.copy(ctx, it) }
        val id = db.saveRecipe(r.copy(id = 0, title = "${r.title} (Kopie)",
            image = img, createdAt = System.currentTimeMillis()))
        reloadNow()
        post { done(id) }
    }

    fun reorderCategories(names: List<String>) {
        // An unchanged order causes no writes. Positions start at 1: ["A","B"] gives A=1, B=2.
        if (names == categories) return
        bg { names.forEachIndexed { i, n -> db.setCategoryPosition(n, i + 1) }; reloadNow() }
    }
    fun addCategory(name: String) = bg { db.addCategory(name); reloadNow() }
    /**
     * The selection is reset on the main thread after the reload, so the filter never keeps a
     * category name that was renamed away.
     */
    fun renameCategory(old: String, new: String) = bg { db.renameCategory(old, new); reloadNow(); post { if (selectedCategory == old) selectedCategory = null } }
    fun deleteCategory(name: String) = bg { db.deleteCategory(name); reloadNow(); post { if (selectedCategory == name) selectedCategory = null } }

    // ---- Markets & offers ----
    fun addMarket(name: String, done: (Long) -> Unit = {}) = bg { val id = db.addMarket(name); reloadNow(); post { done(id) } }
    fun reorderMarkets(ids: List<Long>) {
        // The new order is compared with the current market ids in list order.
        if (ids == markets.map { it.id }) return
        bg { ids.forEachIndexed { i, id -> db.setMarketPosition(id, i + 1) }; reloadNow() }
    }
    fun renameMarket(id: Long, name: String) = bg { db.renameMarket(id, name); reloadNow() }
    fun deleteMarket(id: Long) = bg { db.deleteMarket(id); reloadNow(); post { if (selectedMarketId == id) selectedMarketId = null } }
    /**
     * Each pair becomes one addOffer call, and one reload follows the whole batch.
     */
    fun addOffers(marketId: Long, items: List<Pair<String, Double?>>) = bg { items.forEach { db.addOffer(marketId, it.first, it.second) }; reloadNow() }
    fun updateOffer(o: Offer) = bg { db.updateOffer(o); reloadNow() }
    fun deleteOffer(o: Offer) = bg { db.deleteOffer(o.id); reloadNow() }
    fun clearOffers(marketId: Long) = bg { db.clearOffers(marketId); reloadNow() }

    fun addShopping(text: String) = bg { db.addShopping(text); reloadNow() }
    fun toggleShopping(i: ShoppingItem) = bg { db.setShoppingChecked(i.id, !i.checked); reloadNow() }
    fun deleteShopping(i: ShoppingItem) = bg { db.deleteShopping(i.id); reloadNow() }
    fun clearCheckedShopping() = bg { db.clearCheckedShopping(); reloadNow() }
    fun clearShopping() = bg { db.clearShopping(); reloadNow() }

    fun addIngredientsToShopping(lines: List<String>) = bg {
        lines.forEach { db.addShopping(it) }
        reloadNow()
        // The count is the number of lines passed in, for example 3 lines give "3 Zutaten zur
        // Einkaufsliste hinzugefügt".
        toast("${lines.size} Zutaten zur Einkaufsliste hinzugefügt")
    }

    /** Fetches a recipe from a URL off the main thread and opens it in the editor. */
    fun importUrl(raw: String) {
        val url = raw.trim()
        if (url.isEmpty()) return
        val u = if (url.startsWith("http", true)) url else "https://$url"
        // This is set on the calling thread before the worker starts, so importUrl is meant to be
        // called from the main thread.
        importing = true
        // Runs on its own thread rather than the `io` executor.
        Thread {
            try {
                val recipe = WebImport.fetch(ctx, u)
                // All four state changes run in one main-thread block, so the UI sees the draft
                // already set when openDraftEvent asks for the editor.
                main.post { importing = false; showWebImport = false; draft = recipe; openDraftEvent = true }
            } catch (e: Exception) {
                // On failure only importing is cleared, and the import dialog stays open.
                main.post { importing = false }
                toast(e.message ?: "Import fehlgeschlagen")
            }
        }.start()
    }
}
