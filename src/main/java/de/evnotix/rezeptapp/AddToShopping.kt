/*
 * Builds a shopping-list line from the offer's product, price and market, leaving the price out
 * when it is null, then confirms with a toast.
 */
package de.evnotix.rezeptapp

internal class AddToShopping(
    private val o: Offer,
    private val market: Market,
    private val vm: RecipeViewModel
) : Function0<Unit> {
    override fun invoke() {
        val text =
            if (o.price == null) "${o.product} (${market.name})"
            else "${o.product} (${formatPrice(o.price)}, ${market.name})"
        vm.addShopping(text)
        vm.toast("„${o.product}“ zur Einkaufsliste hinzugefügt")
    }
}
