package com.dordetix.trichoscope.domain.repository

import com.dordetix.trichoscope.domain.model.Client
import kotlinx.coroutines.flow.Flow

/**
 * Client aggregate operations used by the client screens.
 * An interface so ViewModels are unit-testable with in-memory fakes.
 */
interface ClientRepository {
    fun getAll(): Flow<List<Client>>
    /**
     * The element is nullable: null stands for no client with [id].
     */
    fun getById(id: String): Flow<Client?>
    /** Client search by [query]. */
    fun search(query: String): Flow<List<Client>>
    /**
     * Unlike saveFromServer, this returns nothing, so callers cannot tell whether the write was
     * kept.
     */
    suspend fun save(client: Client)
    suspend fun delete(id: String)

    // --- backend sync plumbing -------------

    /** Clients still to push. */
    suspend fun pending(): List<Client>

    /** Marks [client] synced. */
    suspend fun markSynced(client: Client)

    /**
     * Merge a server-authoritative client. Returns whether the server copy was stored.
     */
    suspend fun saveFromServer(client: Client): Boolean
}
