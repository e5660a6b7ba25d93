package com.dordetix.trichoscope.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.dordetix.trichoscope.data.db.entity.ClientEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {

    @Query("SELECT * FROM clients ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<ClientEntity>>

    /**
     * Substring match on name, phone or email. A % or _ in the query acts as a wildcard.
     */
    @Query(
        "SELECT * FROM clients " +
            "WHERE name LIKE '%' || :query || '%' " +
            "OR phone LIKE '%' || :query || '%' " +
            "OR email LIKE '%' || :query || '%' " +
            "ORDER BY updatedAt DESC",
    )
    fun search(query: String): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE id = :id")
    suspend fun findById(id: String): ClientEntity?

    @Query("SELECT * FROM clients WHERE pendingSync = 1 ORDER BY updatedAt ASC")
    suspend fun findPending(): List<ClientEntity>

    /**
     * Updates the row in place when the id exists, so the CASCADE key never deletes its reports.
     */
    @Upsert
    suspend fun upsert(client: ClientEntity)

    @Update
    suspend fun update(client: ClientEntity)

    /**
     * Clears the flag only when updatedAt is not later than the synced value, so a newer edit
     * stays pending. Returns the number of rows changed, which is 0 when skipped.
     */
    @Query(
        "UPDATE clients " +
            "SET pendingSync = 0 " +
            "WHERE id = :id AND updatedAt <= :updatedAt",
    )
    suspend fun markSynced(
        id: String,
        updatedAt: Long,
    ): Int

    @Delete
    suspend fun delete(client: ClientEntity)
}
