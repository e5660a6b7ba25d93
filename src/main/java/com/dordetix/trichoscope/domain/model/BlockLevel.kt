/*
 * Grades a clinical block on four steps, each with a stored id and a display label.
 */
package com.dordetix.trichoscope.domain.model

enum class BlockLevel(val id: String, val label: String) {
    NORMAL("normal", "normal"),
    DISCRET("discret", "discret"),
    MARQUE("marque", "marqué"),
    NON_EVALUABLE("non_evaluable", "non évaluable");

    companion object {
        /**
         * A null or unknown id falls back to NON_EVALUABLE.
         */
        fun fromId(id: String?): BlockLevel =
            BlockLevel.entries.firstOrNull { it.id == id } ?: NON_EVALUABLE
    }
}
