package com.dordetix.trichoscope.domain.model

/**
 * Délai depuis le dernier shampoing. [fromId] renvoie `null` pour un identifiant inconnu ou absent.
 */
enum class ShampooRecency(val id: String, val label: String) {
    LESS_THAN_24H("moins_24h", "Moins de 24 h"),
    MORE_THAN_24H("plus_24h", "Plus de 24 h"),
    ;

    companion object {
        /**
         * Unlike the other fromId lookups there is no fallback, so callers must handle null.
         */
        fun fromId(id: String?): ShampooRecency? = entries.firstOrNull { it.id == id }
    }
}
