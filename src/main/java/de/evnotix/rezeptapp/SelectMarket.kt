/*
 * Click callback that makes this market the view model's selected market.
 */
package de.evnotix.rezeptapp

internal class SelectMarket(
    private val vm: RecipeViewModel,
    private val m: Market
) : Function0<Unit> {
    override fun invoke() {
        vm.selectedMarketId = m.id
    }
}
