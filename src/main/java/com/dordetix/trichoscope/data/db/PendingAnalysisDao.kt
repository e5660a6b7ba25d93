package com.dordetix.trichoscope.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import kotlinx.coroutines.flow.Flow

/**
 * A row with attempts at or above maxAttempts counts as abandoned. workable, abandon and
 * reviveAbandoned must be called with the same maxAttempts.
 */
@Dao
interface PendingAnalysisDao {

    @Query("SELECT * FROM pending_analyses ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<PendingAnalysisEntity>>

    /** Número de capturas en cola. */
    @Query("SELECT COUNT(*) FROM pending_analyses")
    fun observeCount(): Flow<Int>

    /**
     * One read of the whole queue, oldest first, with abandoned rows included.
     */
    @Query("SELECT * FROM pending_analyses ORDER BY createdAt ASC")
    suspend fun all(): List<PendingAnalysisEntity>

    @Query("SELECT * FROM pending_analyses WHERE id = :id")
    suspend fun findById(id: String): PendingAnalysisEntity?

    @Insert
    suspend fun insert(item: PendingAnalysisEntity)

    /**
     * Deja a todas las capturas de la sesión con el mismo perfil y la misma fecha del
     * último shampoo.
     */
    @Query(
        "UPDATE pending_analyses SET profile = :profile, lastShampoo = :lastShampoo " +
            "WHERE sessionId = :sessionId",
    )
    /**
     * Touches every capture of the session, abandoned ones included.
     */
    suspend fun stampSession(
        sessionId: String,
        profile: String,
        lastShampoo: String,
    )

    /** Las capturas de un mismo paso: sesión, zona, magnificación y luz. */
    @Query(
        "SELECT * FROM pending_analyses WHERE sessionId = :sessionId AND zone = :zone " +
            "AND magnification = :magnification " +
            "AND light = :light",
    )
    /**
     * All four values must match exactly.
     */
    suspend fun sameStep(
        sessionId: String,
        zone: String,
        magnification: String,
        light: String,
    ): List<PendingAnalysisEntity>

    /** Devuelve a trabajables las capturas indicadas. */
    @Query("UPDATE pending_analyses SET attempts = 0, lastError = null WHERE id IN (:ids)")
    suspend fun revive(ids: List<String>)

    /** La cola a procesar ahora: todo salvo lo ya abandonado. */
    @Query("SELECT * FROM pending_analyses WHERE attempts < :maxAttempts ORDER BY createdAt ASC")
    suspend fun workable(maxAttempts: Int): List<PendingAnalysisEntity>

    /**
     * Each failure spends one attempt. With maxAttempts 3, the third failure leaves attempts at 3
     * and the row drops out of workable.
     */
    @Query(
        "UPDATE pending_analyses SET attempts = attempts + 1, lastError = :error WHERE id = :id",
    )
    suspend fun recordFailure(id: String, error: String?)

    /** Un diferimiento: anota el motivo pero no gasta un intento. */
    @Query("UPDATE pending_analyses SET lastError = :error WHERE id = :id")
    suspend fun recordDeferral(id: String, error: String?)

    /**
     * Removes the row whatever its attempts. An unknown id deletes nothing.
     */
    @Query("DELETE FROM pending_analyses WHERE id = :id")
    suspend fun deleteById(id: String)

    /** Marca la captura como abandonada. */
    @Query("UPDATE pending_analyses SET attempts = :maxAttempts, lastError = :error WHERE id = :id")
    suspend fun abandon(id: String, maxAttempts: Int, error: String?)

    /** Devuelve a trabajable lo abandonado. */
    @Query("UPDATE pending_analyses SET attempts = 0, lastError = null WHERE attempts >= :maxAttempts")
    suspend fun reviveAbandoned(maxAttempts: Int): Int
}
