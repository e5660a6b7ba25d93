package com.dordetix.trichoscope.domain.model

/**
 * Éclairage porté par une mesure. Un identifiant non reconnu donne [UNKNOWN].
 */
enum class LightMode(val id: String, val label: String) {
    WHITE("white", "blanc"),
    VIOLET("violet", "violet"),
    OFF("off", "éteint"),
    UNKNOWN("", "inconnu");

    companion object {
        /**
         * UNKNOWN is skipped in the match, so a null or unmatched id falls back to it.
         */
        fun fromId(id: String?): LightMode =
            entries.firstOrNull { it.id == id && it != UNKNOWN } ?: UNKNOWN
    }
}
