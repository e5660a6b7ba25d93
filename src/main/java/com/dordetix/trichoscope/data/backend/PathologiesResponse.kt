/*
 * Serializable wrapper for a list of pathology references, which defaults to empty when the field
 * is absent.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class PathologiesResponse(
    val pathologies: List<PathologyRef> = emptyList()
)
