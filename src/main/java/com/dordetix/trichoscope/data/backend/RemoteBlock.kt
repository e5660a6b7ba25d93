package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty; an empty axis is unknown, so the block is dropped on mapping.
 */
@Serializable
data class RemoteBlock(
    val axis: String = "",
    val level: String = "",
    val description: String = "",
)
