package com.dordetix.trichoscope.domain.model

/**
 * Grossissement d’une mesure : WIDE (vue large) ou CLOSE (gros plan). Un identifiant
 * non reconnu donne [UNKNOWN] via [fromId]. Le [wheel] et l’[hint] disent comment
 * régler la molette.
 */
enum class Magnification(val id: String, val label: String, val wheel: String, val hint: String) {
    WIDE("wide", "Vue large", "molette vers 40",
        "Molette vers 40 au bord droit, jusqu'au badge « Net ». Champ de 7 mm : le fond et la couverture."),
    /**
     * The CLOSE hint expects the probe to stay where WIDE left it.
     */
    CLOSE("close", "Gros plan", "molette 150–160",
        "Sans bouger la sonde, molette entre 150 et 160 au bord droit, jusqu'au badge « Net ». Champ de 2 mm : le calibre des cheveux."),
    UNKNOWN("", "inconnu", "", "");

    companion object {
        /**
         * UNKNOWN is skipped in the match, so a null or unmatched id falls back to it.
         */
        fun fromId(id: String?): Magnification =
            entries.firstOrNull { it.id == id && it != UNKNOWN } ?: UNKNOWN
    }
}
