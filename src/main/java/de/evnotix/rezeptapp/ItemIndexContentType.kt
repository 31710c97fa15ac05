package de.evnotix.rezeptapp

// Maps a list index to the content type of the item at that position.
internal class ItemIndexContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
