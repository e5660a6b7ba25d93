package com.dordetix.trichoscope.data.backend

import kotlinx.serialization.Serializable

/**
 * Réponse paginée : clients, clients supprimés, et `hasMore` s'il reste des pages.
 */
@Serializable
data class ClientsPageResponse(
    val clients: List<ClientPayload> = emptyList(),
    val deleted: List<DeletedClient> = emptyList(),
    val hasMore: Boolean = false,
)
