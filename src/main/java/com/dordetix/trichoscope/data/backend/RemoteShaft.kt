/*
 * Carries one shaft measurement decoded by kotlinx.serialization; every field has a default, so
 * absent keys decode as not measurable with null statistics.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteShaft(
    val measurable: Boolean = false,
    val reason: String? = null,
    val medianUm: Float? = null,
    val meanUm: Float? = null,
    val p25Um: Float? = null,
    val p75Um: Float? = null,
    val iqrUm: Float? = null,
    val dispersion: Float? = null,
    val samples: Int? = null,
)
