/*
 * Room data access for stored analysis reports: lists that re-emit whenever the table changes, a
 * one-shot page of recent reports, and writes of a single row. Every read returns the newest
 * capture first, ordered by capturedAt.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AnalysisReportDao {

    @Query("SELECT * FROM analysis_reports WHERE clientId = :clientId ORDER BY capturedAt DESC")
    fun observeByClient(clientId: String): Flow<List<AnalysisReportEntity>>

    @Query("SELECT * FROM analysis_reports ORDER BY capturedAt DESC")
    fun observeAll(): Flow<List<AnalysisReportEntity>>

    /**
     * Returns at most limit rows, 20 by default. In SQLite a negative LIMIT means no upper bound.
     */
    @Query("SELECT * FROM analysis_reports ORDER BY capturedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 20): List<AnalysisReportEntity>

    /**
     * A report whose key already exists is replaced, so a report can be saved again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(report: AnalysisReportEntity)

    @Update
    suspend fun update(report: AnalysisReportEntity)

    @Delete
    suspend fun delete(report: AnalysisReportEntity)

    /**
     * Deletes only by id. An id with no matching row changes nothing.
     */
    @Query("DELETE FROM analysis_reports WHERE id = :id")
    suspend fun deleteById(id: String)
}
