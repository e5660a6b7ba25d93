package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; absent contact fields and timestamps decode as null.
 */
@Serializable
data class ClientPayload(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val birthDate: String? = null,
    val notes: String? = null,
    val shopifyCustomerId: String? = null,
    val shop: String? = null,
    val updatedAt: String? = null,
)
