package de.evnotix.rezeptapp

/** Ein Markt, aus dem gekauft werden kann (Supermarkt-Kette o.ä.). */
data class Market(
    val id: Long,
    val name: String,
)
