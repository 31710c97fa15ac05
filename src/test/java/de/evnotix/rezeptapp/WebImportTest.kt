/*
 * Tests importing a recipe from a page served by a local JDK HttpServer: the app fetches the page,
 * reads its schema.org Recipe from JSON-LD, downloads the image and fills the editor draft. Pages
 * are registered and the server started before MainActivity is created, since a shared link is
 * handled at launch. Results are read from the view model's draft once the editor is open.
 */
package de.evnotix.rezeptapp

import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class WebImportTest {
    /**
     * Port 0 binds a free port, and base reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Nullable so that tearDown closes it only if start created it.
     */
    private var ui: ComposeDriver<MainActivity>? = null

    /**
     * Each request to the path gets status 200, the given Content-Type and the whole body.
     */
    private fun serve(path: String, type: String, body: ByteArray) = server.createContext(path) { ex ->
        ex.responseHeaders.add("Content-Type", type); ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun start(intent: Intent? = null): ComposeDriver<MainActivity> {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        serve("/bild.png", "image/png", png)
        // The Recipe sits in an @graph next to another node, so the import has to pick it by
        // @type.
        serve("/rezept", "text/html", """<html><head><script type="application/ld+json">
            {"@context":"https://schema.org","@graph":[{"@type":"WebPage"},{"@type":"Recipe","name":"Pfannkuchen",
             "recipeYield":"4-6 Portionen","prepTime":"PT1H10M","image":["$base/bild.png"],
             "recipeIngredient":["200 g Mehl","2 Eier"],
             "recipeInstructions":[{"@type":"HowToStep","text":"Verrühren."},{"@type":"HowToStep","text":"Backen."}]}]}
            </script></head><body></body></html>""".toByteArray())
        server.start()
        return ComposeDriver(MainActivity::class.java, intent).also { ui = it }
    }

    @After fun tearDown() { ui?.close(); server.stop(0) }

    private fun draftOf(ui: ComposeDriver<MainActivity>): Recipe {
        val vm = ViewModelProvider(ui.activity)[RecipeViewModel::class.java]
        ui.waitUntil("editor opened") { vm.draft != null && ui.exists("Zubereitung") }
        return vm.draft!!
    }

    @Test fun importFromTypedAddressFillsTheEditor() {
        val ui = start()
        ui.click("Neues Rezept")
        ui.click("Rezept von einer Webseite importieren")
        ui.type("Adresse der Rezeptseite", "$base/rezept")
        ui.click("Importieren")
        val r = draftOf(ui)
        assertEquals("Pfannkuchen", r.title)
        // The yield "4-6 Portionen" becomes 4, the lower bound.
        assertEquals(4, r.servings)
        // The ISO 8601 duration PT1H10M gives 60 + 10 = 70 minutes.
        assertEquals(70, r.prepMinutes)
        assertEquals(listOf(Ingredient(200.0, "g", "Mehl"), Ingredient(2.0, "", "Eier")), r.ingredients)
        // The two HowToStep texts are joined by a line break.
        assertEquals("Verrühren.\nBacken.", r.instructions)
        assertEquals("$base/rezept", r.source)
        assertTrue("image downloaded", ImageStore.file(ui.activity, r.image!!).isFile)
        assertTrue(ui.texts().toString(), ui.exists("Pfannkuchen") && ui.exists("Mehl"))
    }

    @Test fun sharedTextWithLinkImportsAndWithoutLinkSaysSo() {
        // This page gives its yield as a plain number.
        serve("/brot", "text/html", """<script type="application/ld+json">{"@type":"Recipe","name":"Brot","recipeYield":6}</script>""".toByteArray())
        // The link is picked out of the surrounding text.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lecker: $base/brot !")
        val r = draftOf(start(send))
        assertEquals("Brot" to 6, r.title to r.servings)

        // A second share without a link arrives through onNewIntent and only shows a toast.
        ui!!.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ohne Adresse"))
        ui!!.idle(100)
        assertEquals("Im geteilten Text wurde kein Link gefunden", ShadowToast.getTextOfLatestToast())
    }
}
