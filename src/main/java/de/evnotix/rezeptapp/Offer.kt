package de.evnotix.rezeptapp

/**
 * Ein beobachtetes Angebot: Produkt in einem Markt zu einem Preis (null, wenn das Angebot
 * keinen Preis enthielt).
 */
data class Offer(
    val id: Long = 0,
    val marketId: Long,
    val product: String,
    val price: Double?,
    val createdAt: Long = System.currentTimeMillis(),
)
