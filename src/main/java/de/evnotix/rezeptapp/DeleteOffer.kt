/*
 * Click callback that asks the view model to delete one offer.
 */
package de.evnotix.rezeptapp

internal class DeleteOffer(
    private val vm: RecipeViewModel,
    private val o: Offer
) : Function0<Unit> {
    override fun invoke() {
        vm.deleteOffer(o)
    }
}
