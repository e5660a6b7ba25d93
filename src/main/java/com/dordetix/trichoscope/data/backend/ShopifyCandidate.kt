package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Only shopifyId is required; a missing name decodes as empty, missing contact fields as null.
 */
@Serializable
data class ShopifyCandidate(
    val shopifyId: String,
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val notes: String? = null,
)
