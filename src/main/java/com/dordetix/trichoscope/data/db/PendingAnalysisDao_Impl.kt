/*
 * Keeps a queue of pending analysis records in the pending_analyses table of a Room database, with
 * one entity per row and thirteen columns each. Every read prepares a statement, looks up each
 * column's position by name once, then steps through the rows and builds a PendingAnalysisEntity
 * from each. Retry state lives in two columns: attempts and lastError. recordFailure adds one to
 * attempts and abandon sets it to the cap; workable and reviveAbandoned compare it with a
 * maxAttempts the caller passes in, so both need the same cap for rows to move cleanly between the
 * workable and abandoned sets. Writes run in a transaction through performSuspending. observeAll
 * and observeCount return Flows that run their query again whenever pending_analyses changes.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class PendingAnalysisDao_Impl(
  __db: RoomDatabase,
) : PendingAnalysisDao {
  /**
   * Database that every statement and Flow in this class runs against. It is assigned once in init
   * and never replaced.
   */
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  /**
   * Builds and binds the single INSERT used by insert. Because it uses OR REPLACE, a row that
   * clashes on a primary key or unique constraint is deleted and written again in full, so
   * inserting an entity again also overwrites its attempts and lastError.
   */
  private val insertAdapter: EntityInsertAdapter<PendingAnalysisEntity> = object :
      EntityInsertAdapter<PendingAnalysisEntity>() {
    // The thirteen placeholders match the column list in order, and bind fills them by those same
    // positions 1 to 13.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `pending_analyses` (`id`,`clientId`,`sessionId`,`zone`,`light`,`magnification`,`profile`,`lastShampoo`,`moduleId`,`imageUri`,`createdAt`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Every column except lastError is bound as non-null text or integer. attempts is widened from
    // Int to Long because SQLite integers are bound as Long.
    protected override fun bind(statement: SQLiteStatement, entity: PendingAnalysisEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.clientId)
      statement.bindText(3, entity.sessionId)
      statement.bindText(4, entity.zone)
      statement.bindText(5, entity.light)
      statement.bindText(6, entity.magnification)
      statement.bindText(7, entity.profile)
      statement.bindText(8, entity.lastShampoo)
      statement.bindText(9, entity.moduleId)
      statement.bindText(10, entity.imageUri)
      statement.bindLong(11, entity.createdAt)
      statement.bindLong(12, entity.attempts.toLong())
      // A null lastError is stored as SQL NULL, not as text, so the readers below can turn it back
      // into null with isNull.
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpLastError)
      }
    }
  }

  /**
   * Runs the insert as a write (read-only false) inside a transaction (true). Because of OR
   * REPLACE, calling this with an existing entity updates it rather than failing.
   */
  public override suspend fun insert(item: PendingAnalysisEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, item)
  }

  /**
   * Returns every queued row, oldest createdAt first. The result is an empty list when the table
   * is empty.
   */
  public override suspend fun all(): List<PendingAnalysisEntity> {
    val _sql: String = "SELECT * FROM pending_analyses ORDER BY createdAt ASC"
    // Runs read-only and outside a transaction. The lambda's last expression, _result, becomes the
    // return value.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are found by name once, before the row loop. getColumnIndexOrThrow
        // throws if any of the thirteen columns is missing from the result, so a schema mismatch
        // fails here and not partway through the rows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfLight: Int = getColumnIndexOrThrow(_stmt, "light")
        val _columnIndexOfMagnification: Int = getColumnIndexOrThrow(_stmt, "magnification")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfLastShampoo: Int = getColumnIndexOrThrow(_stmt, "lastShampoo")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<PendingAnalysisEntity> = mutableListOf()
        // step advances one row per call and returns false after the last one. Each row becomes
        // one entity, in the order ORDER BY gives.
        while (_stmt.step()) {
          val _item: PendingAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpLight: String
          _tmpLight = _stmt.getText(_columnIndexOfLight)
          val _tmpMagnification: String
          _tmpMagnification = _stmt.getText(_columnIndexOfMagnification)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpLastShampoo: String
          _tmpLastShampoo = _stmt.getText(_columnIndexOfLastShampoo)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          // attempts is read as Long and narrowed to Int to match the entity field that insert
          // widened.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // lastError is the only nullable column. isNull is checked first so that a NULL comes
          // back as Kotlin null.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              PendingAnalysisEntity(_tmpId,_tmpClientId,_tmpSessionId,_tmpZone,_tmpLight,_tmpMagnification,_tmpProfile,_tmpLastShampoo,_tmpModuleId,_tmpImageUri,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose attempts are strictly below maxAttempts, oldest first. For example, with
   * maxAttempts 3, rows with 0, 1 or 2 attempts come back, and a row with 3 (after three
   * recordFailure calls, or after abandon with 3) is left out.
   */
  public override suspend fun workable(maxAttempts: Int): List<PendingAnalysisEntity> {
    val _sql: String = "SELECT * FROM pending_analyses WHERE attempts < ? ORDER BY createdAt ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the cap in attempts < ?. It is bound as Long because SQLite
        // integers are Long.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfLight: Int = getColumnIndexOrThrow(_stmt, "light")
        val _columnIndexOfMagnification: Int = getColumnIndexOrThrow(_stmt, "magnification")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfLastShampoo: Int = getColumnIndexOrThrow(_stmt, "lastShampoo")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<PendingAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpLight: String
          _tmpLight = _stmt.getText(_columnIndexOfLight)
          val _tmpMagnification: String
          _tmpMagnification = _stmt.getText(_columnIndexOfMagnification)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpLastShampoo: String
          _tmpLastShampoo = _stmt.getText(_columnIndexOfLastShampoo)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              PendingAnalysisEntity(_tmpId,_tmpClientId,_tmpSessionId,_tmpZone,_tmpLight,_tmpMagnification,_tmpProfile,_tmpLastShampoo,_tmpModuleId,_tmpImageUri,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full queue, oldest first, as a list, and emits again each time pending_analyses
   * changes.
   */
  public override fun observeAll(): Flow<List<PendingAnalysisEntity>> {
    val _sql: String = "SELECT * FROM pending_analyses ORDER BY createdAt ASC"
    // createFlow is given the table name to watch. Any write to pending_analyses made through this
    // database, including every write method here, makes the block run again and emit a new list.
    // The false means the query runs outside a transaction.
    return createFlow(db, false, arrayOf("pending_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfLight: Int = getColumnIndexOrThrow(_stmt, "light")
        val _columnIndexOfMagnification: Int = getColumnIndexOrThrow(_stmt, "magnification")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfLastShampoo: Int = getColumnIndexOrThrow(_stmt, "lastShampoo")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<PendingAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpLight: String
          _tmpLight = _stmt.getText(_columnIndexOfLight)
          val _tmpMagnification: String
          _tmpMagnification = _stmt.getText(_columnIndexOfMagnification)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpLastShampoo: String
          _tmpLastShampoo = _stmt.getText(_columnIndexOfLastShampoo)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              PendingAnalysisEntity(_tmpId,_tmpClientId,_tmpSessionId,_tmpZone,_tmpLight,_tmpMagnification,_tmpProfile,_tmpLastShampoo,_tmpModuleId,_tmpImageUri,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of queued rows and updates it on every change to pending_analyses.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_analyses"
    return createFlow(db, false, arrayOf("pending_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, so this branch normally reads that
        // row. The 0 in the else branch only covers a query that yields no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id and returns null if none matches. Only the first matching row is read.
   */
  public override suspend fun findById(id: String): PendingAnalysisEntity? {
    val _sql: String = "SELECT * FROM pending_analyses WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfLight: Int = getColumnIndexOrThrow(_stmt, "light")
        val _columnIndexOfMagnification: Int = getColumnIndexOrThrow(_stmt, "magnification")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfLastShampoo: Int = getColumnIndexOrThrow(_stmt, "lastShampoo")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        // _result stays null unless step finds a matching row.
        val _result: PendingAnalysisEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpLight: String
          _tmpLight = _stmt.getText(_columnIndexOfLight)
          val _tmpMagnification: String
          _tmpMagnification = _stmt.getText(_columnIndexOfMagnification)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpLastShampoo: String
          _tmpLastShampoo = _stmt.getText(_columnIndexOfLastShampoo)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result =
              PendingAnalysisEntity(_tmpId,_tmpClientId,_tmpSessionId,_tmpZone,_tmpLight,_tmpMagnification,_tmpProfile,_tmpLastShampoo,_tmpModuleId,_tmpImageUri,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row with the same sessionId, zone, magnification and light. The SQL has no ORDER
   * BY, so the list's order is whatever SQLite returns, not creation order.
   */
  public override suspend fun sameStep(
    sessionId: String,
    zone: String,
    magnification: String,
    light: String,
  ): List<PendingAnalysisEntity> {
    val _sql: String =
        "SELECT * FROM pending_analyses WHERE sessionId = ? AND zone = ? AND magnification = ? AND light = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound in the order the placeholders appear in the WHERE clause. Note that
        // light comes last in the SQL, while magnification comes before it.
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, zone)
        _argIndex = 3
        _stmt.bindText(_argIndex, magnification)
        _argIndex = 4
        _stmt.bindText(_argIndex, light)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfLight: Int = getColumnIndexOrThrow(_stmt, "light")
        val _columnIndexOfMagnification: Int = getColumnIndexOrThrow(_stmt, "magnification")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfLastShampoo: Int = getColumnIndexOrThrow(_stmt, "lastShampoo")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<PendingAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingAnalysisEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpLight: String
          _tmpLight = _stmt.getText(_columnIndexOfLight)
          val _tmpMagnification: String
          _tmpMagnification = _stmt.getText(_columnIndexOfMagnification)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpLastShampoo: String
          _tmpLastShampoo = _stmt.getText(_columnIndexOfLastShampoo)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpImageUri: String
          _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              PendingAnalysisEntity(_tmpId,_tmpClientId,_tmpSessionId,_tmpZone,_tmpLight,_tmpMagnification,_tmpProfile,_tmpLastShampoo,_tmpModuleId,_tmpImageUri,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets attempts back to 0 and lastError to NULL for each listed id, so those rows show up in
   * workable again. Ids with no row change nothing.
   */
  public override suspend fun revive(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pending_analyses SET attempts = 0, lastError = NULL WHERE id IN (")
    val _inputSize: Int = ids.size
    // Adds one placeholder for each id, so the IN list has exactly ids.size parameters. The SQL is
    // therefore built anew for each call, outside the database block. With an empty list, nothing
    // is bound.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order to positions 1 to n. These match the placeholders
        // appendPlaceholders just added.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no rows, so one step runs the whole statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets every row at or above maxAttempts and returns how many rows it changed. For example,
   * with maxAttempts 3, rows at 3 or 5 go back to 0 and count toward the result, while a row at 2
   * is left alone. This is the exact opposite of workable's attempts < maxAttempts test.
   */
  public override suspend fun reviveAbandoned(maxAttempts: Int): Int {
    val _sql: String = "UPDATE pending_analyses SET attempts = 0, lastError = NULL WHERE attempts >= ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        _stmt.step()
        // Reads the number of rows changed by the UPDATE just run on this connection. That number
        // becomes the method's Int result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to a row's attempts and stores the error. Once attempts reaches the cap used by
   * workable, the row drops out of it. An unknown id changes nothing and raises no error.
   */
  public override suspend fun recordFailure(id: String, error: String?) {
    // The increment happens inside SQL, so it is based on the stored value and not on a copy the
    // caller read earlier.
    val _sql: String = "UPDATE pending_analyses SET attempts = attempts + 1, lastError = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null error is bound as NULL, so recording a failure without a message clears any
        // earlier lastError.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets attempts straight to maxAttempts, whatever its current value, and stores the error. For
   * example, with a cap of 3, a row at 1 becomes 3. It then fails workable(3) and is picked up by
   * reviveAbandoned(3).
   */
  public override suspend fun abandon(
    id: String,
    maxAttempts: Int,
    error: String?,
  ) {
    val _sql: String = "UPDATE pending_analyses SET attempts = ?, lastError = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Positions follow the SQL: 1 is attempts, 2 is lastError and 3 is the id in WHERE.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        _argIndex = 2
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only lastError and leaves attempts as it was. A deferred row therefore stays in
   * workable and uses none of its retries, unlike recordFailure. A null error clears the message.
   */
  public override suspend fun recordDeferral(id: String, error: String?) {
    val _sql: String = "UPDATE pending_analyses SET lastError = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the same profile and lastShampoo to every row that shares sessionId, so all entries
   * queued for that session carry the values. A session with no rows changes nothing.
   */
  public override suspend fun stampSession(
    sessionId: String,
    profile: String,
    lastShampoo: String,
  ) {
    val _sql: String = "UPDATE pending_analyses SET profile = ?, lastShampoo = ? WHERE sessionId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profile)
        _argIndex = 2
        _stmt.bindText(_argIndex, lastShampoo)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id, if there is one. The observing Flows then emit again without it.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM pending_analyses WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this DAO needs. The list is empty because every column is read and
   * written directly as text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
