/*
 * Every field is optional: reference, referenceUm and unavailable default to null, and compared
 * defaults to an empty list.
 */
package com.dordetix.trichoscope.domain.model

data class RegionalComparison(
    val reference: String? = null,
    val referenceUm: Float? = null,
    val compared: List<ZoneRatio> = emptyList(),
    val unavailable: String? = null,
)
