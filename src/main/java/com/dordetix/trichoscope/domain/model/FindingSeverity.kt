/*
 * Three-step severity for a finding, parsed from a text id.
 */
package com.dordetix.trichoscope.domain.model

enum class FindingSeverity {
    GOOD, WATCH, ISSUE;

    /**
     * Matching ignores case, so "GOOD" also parses to GOOD.
     */
    companion object {
        /** Inconnu ou absent → [WATCH], jamais GOOD. */
        fun fromId(id: String?): FindingSeverity = when (id?.lowercase()) {
            "good" -> GOOD
            "issue" -> ISSUE
            else -> WATCH
        }
    }
}
