/*
 * Carries a client search result: matching clients, candidate entries, the source, and an optional
 * reason.
 */
package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that lacks a key still decodes to empty values.
 */
@Serializable
data class ClientSearchResponse(
    val source: String = "",
    val clients: List<ClientPayload> = emptyList(),
    val candidates: List<ShopifyCandidate> = emptyList(),
    val reason: String? = null,
)
