/*
 * Serializable pathology entry where only code is required and other fields default to null.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class PathologyRef(
    val code: String,
    val title: String? = null,
    val severity: String? = null,
    val signs: List<String>? = null
)
