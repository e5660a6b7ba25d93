/*
 * Serializable module record with an id, optional lists of blocks and recommendations, and two
 * text fields.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; absent lists stay null rather than
 * becoming empty.
 */
@Serializable
data class RemoteModule(
    val id: String,
    val blocks: List<RemoteBlock>? = null,
    val levelLabel: String = "",
    val description: String = "",
    val recommendations: List<String>? = null
)
