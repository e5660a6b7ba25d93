/*
 * Indicator with a required key, label and integer score; only description may be null.
 */
package com.dordetix.trichoscope.domain.model

data class ProtocolIndicator(
    val key: String,
    val label: String,
    val score: Int,
    val description: String? = null,
)
