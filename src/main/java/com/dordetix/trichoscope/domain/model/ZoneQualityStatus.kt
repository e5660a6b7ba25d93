package com.dordetix.trichoscope.domain.model

/** Statut de qualité d'une zone ; un identifiant inconnu vaut [INEXPLOITABLE]. */
enum class ZoneQualityStatus(val id: String, val label: String) {
    COMPARABLE("comparable", "comparable"),
    MESURABLE("mesurable", "mesurable, non comparable"),
    INEXPLOITABLE("inexploitable", "inexploitable — à reprendre"),
    ;

    companion object {
        /**
         * A null id also yields INEXPLOITABLE, so missing data defaults to a retake and never to
         * COMPARABLE.
         */
        fun fromId(id: String?): ZoneQualityStatus = entries.firstOrNull { it.id == id } ?: INEXPLOITABLE
    }
}
