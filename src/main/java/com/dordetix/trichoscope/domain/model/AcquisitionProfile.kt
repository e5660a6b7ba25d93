package com.dordetix.trichoscope.domain.model

/**
 * Profil d'acquisition, qui définit les zones à photographier.
 */
enum class AcquisitionProfile(
    val id: String,
    val label: String,
    val targets: List<ScalpZone>,
) {
    /**
     * Only these three profile-zone pairs get a specific landmark; every other pair, such as a
     * zone this profile does not target, falls back to the zone's own hint.
     */
    FEMALE("female", "Femme", listOf(ScalpZone.APEX)),
    MALE("male", "Homme", listOf(ScalpZone.VERTEX, ScalpZone.TEMPORAL_RIGHT, ScalpZone.TEMPORAL_LEFT)),
    ;

    /**
     * Repère anatomique concret de la zone. Les mêmes objectifs ont une
     * localisation différente selon l'homme ou la femme ; c'est donc ici, pas dans [ScalpZone],
     * que vit la géométrie (les zones portent seulement leurs instructions de prise de vue).
     */
    fun landmark(zone: ScalpZone): String = when {
        this == MALE && zone == ScalpZone.TEMPORAL_RIGHT ->
            "Angle fronto-temporal droit : le coin de la ligne frontale, là où elle recule."

        this == MALE && zone == ScalpZone.TEMPORAL_LEFT ->
            "Angle fronto-temporal gauche : le coin de la ligne frontale, là où elle recule."

        this == FEMALE && zone == ScalpZone.APEX ->
            "Vertex / apex : ligne médiane croisant la ligne qui relie les deux oreilles."

        else -> zone.hint
    }

    fun targets(zone: ScalpZone): Boolean = zone in targets

    companion object {
        /**
         * Returns null for a null id or an id that matches no entry, so callers must handle an
         * unknown profile.
         */
        fun fromId(id: String?): AcquisitionProfile? = entries.firstOrNull { it.id == id }
    }
}
