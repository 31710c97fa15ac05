/*
 * Immutable holder pairing a name with two integer ids.
 */
package de.evnotix.rezeptapp

/**
 * All three values are fixed at construction.
 */
class BackgroundImage(val name: String, val resId: Int, val thumbId: Int)
