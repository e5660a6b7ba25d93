/*
 * Lists the four clinical axes, each with a stored id and a display label.
 */
package com.dordetix.trichoscope.domain.model

enum class ClinicalAxis(val id: String, val label: String) {
    ARCHITECTURE("architecture", "Architecture capillaire"),
    SQUAMES("squames", "Squames"),
    INFLAMMATION("inflammation", "Inflammation"),
    SEBORRHEE("seborrhee", "Séborrhée optique");

    companion object {
        /**
         * Returns null rather than a default when the id is null or unknown.
         */
        fun fromId(id: String?): ClinicalAxis? = ClinicalAxis.entries.firstOrNull { it.id == id }
    }
}
