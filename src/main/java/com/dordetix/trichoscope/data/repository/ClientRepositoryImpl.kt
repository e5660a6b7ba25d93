/*
 * Bridges the client DAO and the domain layer by converting ClientEntity rows to Client objects
 * and back, storing timestamps as epoch milliseconds. Lists come from the DAO as flows that are
 * mapped on each emission. Local saves set updatedAt to now and set pendingSync, which puts them
 * in pending() for upload; markSynced is then called with that same client's updatedAt. Server
 * copies go through saveFromServer, which leaves newer unsynced local edits untouched.
 */
package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.ClientDao
import com.dordetix.trichoscope.data.db.entity.ClientEntity
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.repository.ClientRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

@Singleton
class ClientRepositoryImpl @Inject constructor(
    private val dao: ClientDao,
) : ClientRepository {

    override fun getAll(): Flow<List<Client>> =
        dao.observeAll().map { list -> list.map { it.toDomain() } }

    override fun search(query: String): Flow<List<Client>> {
        // A blank or whitespace-only query returns the full list; otherwise it is trimmed, so "
        // Ann " searches for "Ann".
        if (query.isBlank()) return getAll()
        return dao.search(query.trim()).map { list -> list.map { it.toDomain() } }
    }

    /**
     * Emits one lookup result and completes, so later changes to the row are not observed.
     */
    override fun getById(id: String): Flow<Client?> = flow {
        emit(dao.findById(id)?.toDomain())
    }

    override suspend fun save(client: Client) {
        // The fresh timestamp is what lets this edit win in saveFromServer against server copies
        // with an older or equal time.
        dao.upsert(client.copy(updatedAt = Instant.now(), pendingSync = true).toEntity())
    }

    override suspend fun saveFromServer(client: Client): Boolean {
        val local = dao.findById(client.id)
        // Keep unsynced local edits that are at least as recent as the server copy.
        if (local != null && local.pendingSync && local.updatedAt >= client.updatedAt.toEpochMilli()) {
            // For example, with a pending local edit at 1000 ms, a server copy at 1000 returns
            // false, while one at 1001 falls through and overwrites it.
            return false
        }
        dao.upsert(client.copy(pendingSync = false).toEntity())
        return true
    }

    override suspend fun markSynced(client: Client) {
        dao.markSynced(client.id, client.updatedAt.toEpochMilli())
    }

    override suspend fun pending(): List<Client> = dao.findPending().map { it.toDomain() }

    override suspend fun delete(id: String) {
        // An unknown id returns without doing anything.
        val entity = dao.findById(id) ?: return
        dao.delete(entity)
    }

    private fun ClientEntity.toDomain() = Client(
        id = id,
        name = name,
        birthDate = birthDate?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() },
        phone = phone,
        notes = notes,
        createdAt = Instant.ofEpochMilli(createdAt),
        email = email,
        shopifyCustomerId = shopifyCustomerId,
        shop = shop,
        updatedAt = Instant.ofEpochMilli(updatedAt),
        pendingSync = pendingSync,
    )

    /**
     * The birth date is stored as UTC midnight and read back in UTC, so the LocalDate round-trips
     * unchanged whatever the device zone.
     */
    private fun Client.toEntity() = ClientEntity(
        id = id,
        name = name,
        birthDate = birthDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        phone = phone,
        notes = notes,
        createdAt = createdAt.toEpochMilli(),
        email = email,
        shopifyCustomerId = shopifyCustomerId,
        shop = shop,
        updatedAt = updatedAt.toEpochMilli(),
        pendingSync = pendingSync,
    )
}
