/*
 * Serializable reply where every field has a default, so omitted keys decode as null or false.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class OrientationResponse(
    val analysis: RemoteAnalysis? = null,
    val snapshot: Boolean = false,
    val reason: String? = null,
)
