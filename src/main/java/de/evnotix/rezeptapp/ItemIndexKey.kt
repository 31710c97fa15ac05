package de.evnotix.rezeptapp

// Maps a list index to the key of the item at that position.
internal class ItemIndexKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
