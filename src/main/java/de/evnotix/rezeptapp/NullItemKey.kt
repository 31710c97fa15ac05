/*
 * Key function that returns null for any item it is given.
 */
package de.evnotix.rezeptapp

internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
