/*
 * Covers the Einkauf tab: the shopping list, weekly market offers, reordering market tabs, and
 * opening the offers from the home-screen widget. Tests type and tap through ComposeDriver, fake
 * speech by answering the recognizer launch, and wait on RecipeViewModel's shopping, markets and
 * offers lists for the asynchronous writes. The launch intent is a field that is read when the
 * driver is first created.
 */
package de.evnotix.rezeptapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ShoppingScreenTest {
    /**
     * Read when ui is first touched, so a test must set it before any use of ui or vm, as the
     * widget test does.
     */
    private var intent: Intent? = null
    private val ui by lazy { ComposeDriver(MainActivity::class.java, intent) }
    private val vm by lazy { ViewModelProvider(ui.activity)[RecipeViewModel::class.java] }

    @After fun tearDown() = ui.close()

    /** Delivers the speech recognizer's result. */
    private fun dictate(button: String, spoken: String) {
        ui.click(button)
        // Asserts that the button launched speech recognition, then answers it with the spoken
        // phrase as the only result.
        val s = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, s.intent.action)
        shadowOf(ui.activity).receiveResult(s.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(spoken)))
        ui.idle(300)
    }

    /**
     * Pairs each item's text with its ticked state, in the view model's order.
     */
    private fun items() = vm.shopping.map { it.text to it.checked }

    @Test fun shoppingList() {
        ui.click("Einkauf"); ui.click("Einkaufsliste")
        ui.type("Artikel", "Brot"); ui.click("Artikel hinzufügen")
        // "und" splits the phrase into two items, added after the typed one.
        dictate("Einkäufe diktieren", "2 Eier und Milch")
        ui.waitUntil("three items") { items() == listOf("Brot" to false, "2 Eier" to false, "Milch" to false) }
        ui.click("2 Eier")
        ui.waitUntil("ticked") { items()[1] == ("2 Eier" to true) }
        ui.click("Löschen")                                  // last row: Milch
        ui.waitUntil("deleted") { items().size == 2 }
        ui.click("Einkaufsliste bearbeiten"); ui.click("Erledigte entfernen")
        // Removing done items drops the ticked row; the deleted one is already gone.
        ui.waitUntil("ticked removed") { items() == listOf("Brot" to false) }
        ui.click("Einkaufsliste bearbeiten"); ui.click("Liste teilen")
        val chooser = shadowOf(ui.activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text lists each remaining item after a bullet.
        assertEquals("• Brot", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Einkaufsliste", share.getStringExtra(Intent.EXTRA_SUBJECT))
        ui.click("Einkaufsliste bearbeiten"); ui.click("Alle löschen")
        ui.click("Alle löschen")                             // the dialog's confirm button
        ui.waitUntil("empty") { ui.exists("Die Einkaufsliste ist leer.") }
    }

    @Test fun offers() {
        ui.click("Einkauf")
        ui.waitUntil("markets") { ui.exists("Edeka") }
        // The price field takes a decimal comma: "1,79" is stored as 1.79.
        ui.type("Produkt", "Butter"); ui.type("Preis €", "1,79"); ui.click("Angebot hinzufügen")
        // A price inside the product text is split off: product "Tomaten", price 1.5.
        ui.type("Produkt", "Tomaten 1,50 Euro"); ui.click("Angebot hinzufügen")
        // Spoken prices are parsed too: "1 Euro 79" gives 1.79 and "99 Cent" gives 0.99.
        dictate("Produkt und Preis diktieren", "Butter 1 Euro 79, Milch 99 Cent")
        ui.click("Angebote anlegen")
        val edeka = vm.markets.first { it.name == "Edeka" }.id
        fun offers() = vm.offers.map { Triple(it.marketId, it.product, it.price) }
        // The list runs newest first, so the dictated offers come before the typed ones, and all
        // go to the selected market.
        ui.waitUntil("four offers") {
            offers() == listOf(Triple(edeka, "Milch", 0.99), Triple(edeka, "Butter", 1.79),
                Triple(edeka, "Tomaten", 1.5), Triple(edeka, "Butter", 1.79))
        }
        // The last row is the oldest offer, the typed butter.
        ui.click("Bearbeiten"); ui.type("Preis", "1,69"); ui.click("Speichern")
        ui.waitUntil("edited") { vm.offers.last().price == 1.69 }
        ui.click("Auf die Einkaufsliste")
        // The entry text is the product, then the price with decimal comma and euro sign, then the
        // market name.
        ui.waitUntil("on the list") { vm.shopping.map { it.text } == listOf("Butter (1,69 €, Edeka)") }
        ui.click("Löschen")
        // Deleting the last row removes the edited offer and leaves the other three in order.
        ui.waitUntil("deleted") { vm.offers.map { it.product } == listOf("Milch", "Butter", "Tomaten") }
        // The offers screen shows the calendar week as "KW" plus a number.
        assertTrue("week shown", ui.texts().any { it.matches(Regex("KW \\d+")) })
        ui.click("Markt bearbeiten"); ui.click("Angebote leeren (neue Woche)"); ui.click("Leeren")
        ui.waitUntil("cleared") { vm.offers.isEmpty() }

        ui.click("Markt anlegen"); ui.type("Marktname", "Aldi"); ui.click("Speichern")
        // A new market is selected at once, so the next offer goes to it; that offer has no price
        // and is still accepted.
        ui.waitUntil("added and selected") { vm.markets.any { it.name == "Aldi" && it.id == vm.selectedMarketId } }
        ui.type("Produkt", "Käse"); ui.click("Angebot hinzufügen")
        ui.click("Markt bearbeiten"); ui.click("Markt umbenennen"); ui.type("Aldi", "Aldi Süd"); ui.click("Speichern")
        ui.waitUntil("renamed") { vm.markets.any { it.name == "Aldi Süd" } && vm.offers.size == 1 }
        ui.click("Markt bearbeiten"); ui.click("Markt löschen"); ui.click("Löschen")
        // Renaming kept the market's offer, and deleting the market removes its offers too.
        ui.waitUntil("market and its offers deleted") { vm.markets.none { it.name.startsWith("Aldi") } && vm.offers.isEmpty() }
    }

    @Test fun marketDragReorder() {
        ui.click("Einkauf")
        ui.waitUntil("markets") { ui.exists("Netto") }
        // Long press on a market, then drag it past the centre of a neighbour.
        fun drag(market: String, past: String, dx: Float) {
            val from = ui.center(market)
            val to = ui.center(past) + Offset(dx, 0f)
            // Nine points run linearly from the dragged tab's centre to 20 px past the target's
            // centre, after a 700 ms hold.
            ui.touch(market, (0..8).map { from + (to - from) * (it / 8f) }, durationMs = 400, holdMs = 700)
        }
        drag("Edeka", "Netto", 20f)
        val expected = listOf("Netto", "Edeka", "Penny", "Rewe", "Lidl")
        ui.waitUntil("saved order") { vm.markets.map { it.name } == expected }
        // The order is in the database, so it survives a restart.
        assertEquals(expected, RecipeDb(ui.activity).markets().map { it.name })
        // A second drag of the same tab works on the reloaded order.
        drag("Edeka", "Penny", 20f)
        // The first drag moved the first market to second place; dragging it past the next
        // neighbour moves it to third.
        ui.waitUntil("second drag") { vm.markets.map { it.name } == listOf("Netto", "Penny", "Edeka", "Rewe", "Lidl") }
        // A plain tap still selects.
        ui.click("Penny")
        // A tap without a hold selects the market instead of dragging.
        assertEquals(vm.markets.first { it.name == "Penny" }.id, vm.selectedMarketId)
    }

    @Test fun widgetIntentOpensOffers() {
        // Tapping the home-screen widget fires the provider's PendingIntent: that is the intent the app starts with.
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Robolectric's widget shadow builds an instance from the widget layout; clicking its root
        // fires the PendingIntent, which Robolectric records as a started activity.
        val id = widgets.createWidget(OffersWidgetProvider::class.java, R.layout.widget_offers)
        widgets.getViewFor(id)!!.findViewById<View>(R.id.widget_root)!!.performClick()
        intent = shadowOf(app).nextStartedActivity
        ui.waitUntil("offers") { ui.exists("Markt anlegen") }
        // Also while the app runs on another tab and the list section (onNewIntent).
        ui.click("Einkaufsliste"); ui.click("Rezepte")
        assertFalse(ui.exists("Markt anlegen"))
        // onNewIntent with EXTRA_OPEN_OFFERS goes back to the Einkauf tab's offers, which the view
        // model reports as section 0.
        ui.controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_OFFERS, true))
        ui.waitUntil("offers again") { ui.exists("Markt anlegen") && vm.shoppingSection == 0 }
    }
}
