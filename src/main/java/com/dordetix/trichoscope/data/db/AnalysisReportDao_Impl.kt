/*
 * Stores and reads analysis reports in the analysis_reports table through a Room database handle.
 * Each write builds its SQL once in an adapter object, binds an entity's fields by position and
 * runs inside a write transaction. Each read prepares a statement, looks its columns up by name,
 * maps every row back to an AnalysisReportEntity and closes the statement in a finally block. The
 * two observe methods return flows that run their query again whenever Room reports a change to
 * analysis_reports, while getRecent and deleteById run once per call.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements AnalysisReportDao over the given RoomDatabase; every method takes its connections
 * from that one instance, so writes made here wake the flows returned here.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AnalysisReportDao_Impl(
  __db: RoomDatabase,
) : AnalysisReportDao {
  /**
   * Set once in init and read by every method below.
   */
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  // OR REPLACE: saving a report whose id exists replaces its row. No table references
  // analysis_reports, so the replace deletes nothing else.
  private val insertAdapter: EntityInsertAdapter<AnalysisReportEntity> = object : EntityInsertAdapter<AnalysisReportEntity>() {
    // Thirteen placeholders in the same order as the column list; bind below must fill them in
    // exactly that order.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `analysis_reports` (`id`,`clientId`,`capturedAt`,`imageUri`,`capturesJson`,`moduleId`,`resultsJson`,`findingsJson`,`confirmedPathology`,`protocolJson`,`acquisitionProfile`,`aiConfidence`,`isOfflineFallback`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds positions 1 to 13 with no null checks, so every field is written as a value; the JSON
    // columns are stored as the text the entity already holds.
    protected override fun bind(statement: SQLiteStatement, entity: AnalysisReportEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.clientId)
      statement.bindLong(3, entity.capturedAt)
      statement.bindText(4, entity.imageUri)
      statement.bindText(5, entity.capturesJson)
      statement.bindText(6, entity.moduleId)
      statement.bindText(7, entity.resultsJson)
      statement.bindText(8, entity.findingsJson)
      statement.bindText(9, entity.confirmedPathology)
      statement.bindText(10, entity.protocolJson)
      statement.bindText(11, entity.acquisitionProfile)
      // SQLite has no 32-bit float, so the Float is widened to Double; reading it back with
      // toFloat gives the same Float, e.g. 0.87f returns as 0.87f.
      statement.bindDouble(12, entity.aiConfidence.toDouble())
      // Booleans go in as integers: true is 1, false is 0.
      val _tmpIsOfflineFallback: Int = if (entity.isOfflineFallback) 1 else 0
      statement.bindLong(13, _tmpIsOfflineFallback.toLong())
    }
  }

  /**
   * Writes every column of the row whose id matches; with no such row the statement changes
   * nothing and raises no error. On a constraint conflict OR ABORT fails with an error and undoes
   * only this statement's changes.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<AnalysisReportEntity> = object : EntityDeleteOrUpdateAdapter<AnalysisReportEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `analysis_reports` SET `id` = ?,`clientId` = ?,`capturedAt` = ?,`imageUri` = ?,`capturesJson` = ?,`moduleId` = ?,`resultsJson` = ?,`findingsJson` = ?,`confirmedPathology` = ?,`protocolJson` = ?,`acquisitionProfile` = ?,`aiConfidence` = ?,`isOfflineFallback` = ? WHERE `id` = ?"

    // Positions 1 to 13 follow the SET list and carry the same values as the insert adapter.
    protected override fun bind(statement: SQLiteStatement, entity: AnalysisReportEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.clientId)
      statement.bindLong(3, entity.capturedAt)
      statement.bindText(4, entity.imageUri)
      statement.bindText(5, entity.capturesJson)
      statement.bindText(6, entity.moduleId)
      statement.bindText(7, entity.resultsJson)
      statement.bindText(8, entity.findingsJson)
      statement.bindText(9, entity.confirmedPathology)
      statement.bindText(10, entity.protocolJson)
      statement.bindText(11, entity.acquisitionProfile)
      statement.bindDouble(12, entity.aiConfidence.toDouble())
      val _tmpIsOfflineFallback: Int = if (entity.isOfflineFallback) 1 else 0
      statement.bindLong(13, _tmpIsOfflineFallback.toLong())
      // Position 14 is the WHERE key and gets the same id as position 1, so an update never moves
      // a row to another id.
      statement.bindText(14, entity.id)
    }
  }

  /**
   * Matches on id alone, so the other fields of the passed entity need not agree with the stored
   * row.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<AnalysisReportEntity> = object : EntityDeleteOrUpdateAdapter<AnalysisReportEntity>() {
    protected override fun createQuery(): String =
        "DELETE FROM `analysis_reports` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: AnalysisReportEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * Runs on a writable connection inside a transaction (the false and true flags), so a failing
   * insert leaves the table as it was.
   */
  public override suspend fun insert(report: AnalysisReportEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, report)
  }

  /**
   * The row count that handle returns is dropped, so a caller cannot tell whether any row matched.
   */
  public override suspend fun update(report: AnalysisReportEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, report)
  }

  /**
   * Like update, returns quietly when no row has the entity's id.
   */
  public override suspend fun delete(report: AnalysisReportEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, report)
  }

  /**
   * Emits one client's reports, newest capture first; the query runs again each time
   * analysis_reports changes, so the list follows inserts, updates and deletes made through this
   * database.
   */
  public override fun observeByClient(clientId: String): Flow<List<AnalysisReportEntity>> {
    val _sql: String = "SELECT * FROM analysis_reports WHERE clientId = ? ORDER BY capturedAt DESC"
    // false runs the read outside a transaction; the array names analysis_reports as the only
    // table whose changes wake the flow.
    return createFlow(db, false, arrayOf("analysis_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        // Columns are found by name on each run, so their order in the table does not matter, but
        // a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCapturesJson: Int = getColumnIndexOrThrow(_stmt, "capturesJson")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfResultsJson: Int = getColumnIndexOrThrow(_stmt, "resultsJson")
        val _columnIndexOfFindingsJson: Int = getColumnIndexOrThrow(_stmt, "findingsJson")
        val _columnIndexOfConfirmedPathology: Int = getColumnIndexOrThrow(_stmt, "confirmedPathology")
        val _columnIndexOfProtocolJson: Int = getColumnIndexOrThrow(_stmt, "protocolJson")
        val _columnIndexOfAcquisitionProfile: Int = getColumnIndexOrThrow(_stmt, "acquisitionProfile")
        val _columnIndexOfAiConfidence: Int = getColumnIndexOrThrow(_stmt, "aiConfidence")
        val _columnIndexOfIsOfflineFallback: Int = getColumnIndexOrThrow(_stmt, "isOfflineFallback")
        // A clientId with no reports yields an empty list, not null.
        val _result: MutableList<AnalysisReportEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalysisReportEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCapturesJson: String
          _tmpCapturesJson = _stmt.getText(_columnIndexOfCapturesJson)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpResultsJson: String
          _tmpResultsJson = _stmt.getText(_columnIndexOfResultsJson)
          val _tmpFindingsJson: String
          _tmpFindingsJson = _stmt.getText(_columnIndexOfFindingsJson)
          val _tmpConfirmedPathology: String
          _tmpConfirmedPathology = _stmt.getText(_columnIndexOfConfirmedPathology)
          val _tmpProtocolJson: String
          _tmpProtocolJson = _stmt.getText(_columnIndexOfProtocolJson)
          val _tmpAcquisitionProfile: String
          _tmpAcquisitionProfile = _stmt.getText(_columnIndexOfAcquisitionProfile)
          val _tmpAiConfidence: Float
          // Read as Double and narrowed back to the Float that was stored.
          _tmpAiConfidence = _stmt.getDouble(_columnIndexOfAiConfidence).toFloat()
          val _tmpIsOfflineFallback: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOfflineFallback).toInt()
          // Any non-zero integer reads as true, not only 1.
          _tmpIsOfflineFallback = _tmp != 0
          _item =
              AnalysisReportEntity(_tmpId,_tmpClientId,_tmpCapturedAt,_tmpImageUri,_tmpCapturesJson,_tmpModuleId,_tmpResultsJson,_tmpFindingsJson,_tmpConfirmedPathology,_tmpProtocolJson,_tmpAcquisitionProfile,_tmpAiConfidence,_tmpIsOfflineFallback)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even when mapping a row throws, so a failed run leaves no statement
        // open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeByClient over every client's reports; rows sharing a capturedAt come
   * back in an order the SQL leaves unspecified.
   */
  public override fun observeAll(): Flow<List<AnalysisReportEntity>> {
    val _sql: String = "SELECT * FROM analysis_reports ORDER BY capturedAt DESC"
    return createFlow(db, false, arrayOf("analysis_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCapturesJson: Int = getColumnIndexOrThrow(_stmt, "capturesJson")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfResultsJson: Int = getColumnIndexOrThrow(_stmt, "resultsJson")
        val _columnIndexOfFindingsJson: Int = getColumnIndexOrThrow(_stmt, "findingsJson")
        val _columnIndexOfConfirmedPathology: Int = getColumnIndexOrThrow(_stmt, "confirmedPathology")
        val _columnIndexOfProtocolJson: Int = getColumnIndexOrThrow(_stmt, "protocolJson")
        val _columnIndexOfAcquisitionProfile: Int = getColumnIndexOrThrow(_stmt, "acquisitionProfile")
        val _columnIndexOfAiConfidence: Int = getColumnIndexOrThrow(_stmt, "aiConfidence")
        val _columnIndexOfIsOfflineFallback: Int = getColumnIndexOrThrow(_stmt, "isOfflineFallback")
        val _result: MutableList<AnalysisReportEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: AnalysisReportEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCapturesJson: String
          _tmpCapturesJson = _stmt.getText(_columnIndexOfCapturesJson)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpResultsJson: String
          _tmpResultsJson = _stmt.getText(_columnIndexOfResultsJson)
          val _tmpFindingsJson: String
          _tmpFindingsJson = _stmt.getText(_columnIndexOfFindingsJson)
          val _tmpConfirmedPathology: String
          _tmpConfirmedPathology = _stmt.getText(_columnIndexOfConfirmedPathology)
          val _tmpProtocolJson: String
          _tmpProtocolJson = _stmt.getText(_columnIndexOfProtocolJson)
          val _tmpAcquisitionProfile: String
          _tmpAcquisitionProfile = _stmt.getText(_columnIndexOfAcquisitionProfile)
          val _tmpAiConfidence: Float
          _tmpAiConfidence = _stmt.getDouble(_columnIndexOfAiConfidence).toFloat()
          val _tmpIsOfflineFallback: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOfflineFallback).toInt()
          _tmpIsOfflineFallback = _tmp != 0
          _item =
              AnalysisReportEntity(_tmpId,_tmpClientId,_tmpCapturedAt,_tmpImageUri,_tmpCapturesJson,_tmpModuleId,_tmpResultsJson,_tmpFindingsJson,_tmpConfirmedPathology,_tmpProtocolJson,_tmpAcquisitionProfile,_tmpAiConfidence,_tmpIsOfflineFallback)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read on a read-only connection without a transaction; unlike observeAll it does not
   * follow later changes. For example, with five rows and limit 3 it returns the three newest, and
   * limit 0 returns an empty list.
   */
  public override suspend fun getRecent(limit: Int): List<AnalysisReportEntity> {
    // A negative limit binds as is and SQLite then returns every row.
    val _sql: String = "SELECT * FROM analysis_reports ORDER BY capturedAt DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long because SQLite binds integers as 64-bit values.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCapturesJson: Int = getColumnIndexOrThrow(_stmt, "capturesJson")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfResultsJson: Int = getColumnIndexOrThrow(_stmt, "resultsJson")
        val _columnIndexOfFindingsJson: Int = getColumnIndexOrThrow(_stmt, "findingsJson")
        val _columnIndexOfConfirmedPathology: Int = getColumnIndexOrThrow(_stmt, "confirmedPathology")
        val _columnIndexOfProtocolJson: Int = getColumnIndexOrThrow(_stmt, "protocolJson")
        val _columnIndexOfAcquisitionProfile: Int = getColumnIndexOrThrow(_stmt, "acquisitionProfile")
        val _columnIndexOfAiConfidence: Int = getColumnIndexOrThrow(_stmt, "aiConfidence")
        val _columnIndexOfIsOfflineFallback: Int = getColumnIndexOrThrow(_stmt, "isOfflineFallback")
        val _result: MutableList<AnalysisReportEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalysisReportEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCapturesJson: String
          _tmpCapturesJson = _stmt.getText(_columnIndexOfCapturesJson)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpResultsJson: String
          _tmpResultsJson = _stmt.getText(_columnIndexOfResultsJson)
          val _tmpFindingsJson: String
          _tmpFindingsJson = _stmt.getText(_columnIndexOfFindingsJson)
          val _tmpConfirmedPathology: String
          _tmpConfirmedPathology = _stmt.getText(_columnIndexOfConfirmedPathology)
          val _tmpProtocolJson: String
          _tmpProtocolJson = _stmt.getText(_columnIndexOfProtocolJson)
          val _tmpAcquisitionProfile: String
          _tmpAcquisitionProfile = _stmt.getText(_columnIndexOfAcquisitionProfile)
          val _tmpAiConfidence: Float
          _tmpAiConfidence = _stmt.getDouble(_columnIndexOfAiConfidence).toFloat()
          val _tmpIsOfflineFallback: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOfflineFallback).toInt()
          _tmpIsOfflineFallback = _tmp != 0
          _item =
              AnalysisReportEntity(_tmpId,_tmpClientId,_tmpCapturedAt,_tmpImageUri,_tmpCapturesJson,_tmpModuleId,_tmpResultsJson,_tmpFindingsJson,_tmpConfirmedPathology,_tmpProtocolJson,_tmpAcquisitionProfile,_tmpAiConfidence,_tmpIsOfflineFallback)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without loading the entity first; an id with no row is a no-op. Runs in a write
   * transaction like the adapter-based writes.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM analysis_reports WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step() executes the DELETE; the statement returns no rows, so its result is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No column needs a type converter: every field maps directly to text, integer or real.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
