/*
 * Starts editing an offer by storing it and prefilling the product and price fields; priceInput
 * turns the nullable price into the field's text.
 */
package de.evnotix.rezeptapp

import androidx.compose.runtime.MutableState

internal class EditOffer(
    private val o: Offer,
    private val editing: MutableState<Offer?>,
    private val editProduct: MutableState<String>,
    private val editPrice: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editing.value = o
        editProduct.value = o.product
        editPrice.value = priceInput(o.price)
    }
}
