/*
 * Serializable record pairing an id with optional deletedAt and updatedAt strings, null when
 * omitted.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

@Serializable
data class DeletedClient(
    val id: String,
    val deletedAt: String? = null,
    val updatedAt: String? = null
)
