package com.dordetix.trichoscope.domain.repository

import com.dordetix.trichoscope.domain.model.AnalysisReport
import kotlinx.coroutines.flow.Flow

/**
 * Stores and reads the per-capture [AnalysisReport]s.
 */
interface AnalysisReportRepository {
    suspend fun save(report: AnalysisReport)
    /**
     * The element is nullable: null stands for no report with [id], not an error.
     */
    fun getById(id: String): Flow<AnalysisReport?>
    fun getAllForClient(clientId: String): Flow<List<AnalysisReport>>
    /** Most recent reports across all clients, at most [limit]. */
    fun getRecent(limit: Int): Flow<List<AnalysisReport>>
    suspend fun delete(id: String)
}
