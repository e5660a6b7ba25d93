/*
 * Serializable payload carrying a required code and an optional label, null when omitted.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class EnrollRequest(
    val code: String,
    val label: String? = null
)
