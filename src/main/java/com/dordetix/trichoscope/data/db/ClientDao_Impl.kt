/*
 * Keeps the clients table through Room and tracks with the pendingSync flag which clients still
 * await syncing. Writes go through adapter objects that bind an entity by position, with nullable
 * contact fields bound as SQL NULL, and run in a write transaction; upsert tries an insert first
 * and falls back to an update on a key clash. Reads either return flows that re-query whenever
 * clients changes (observeAll, search) or run once (findById, findPending). findPending and
 * markSynced work as a pair: a caller reads the pending rows oldest edit first, then calls
 * markSynced with the updatedAt it read, which clears the flag only if no newer edit has landed.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dordetix.trichoscope.data.db.entity.ClientEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ClientDao over the given RoomDatabase, the single source of connections for every
 * method below.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ClientDao_Impl(
  __db: RoomDatabase,
) : ClientDao {
  /**
   * Assigned once in init and never replaced.
   */
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  // A plain INSERT first; on a key clash the row is updated in place, never deleted, so the
  // ON DELETE CASCADE of analysis_reports keeps the client's reports.
  private val upsertAdapter: EntityUpsertAdapter<ClientEntity> = EntityUpsertAdapter<ClientEntity>(
      object : EntityInsertAdapter<ClientEntity>() {
        // Plain INSERT with SQLite's default ABORT behaviour, so a duplicate id raises a
        // constraint error, which the upsert adapter catches to run the UPDATE below instead.
        protected override fun createQuery(): String =
            "INSERT INTO `clients` (`id`,`name`,`birthDate`,`phone`,`notes`,`createdAt`,`email`,`shopifyCustomerId`,`shop`,`updatedAt`,`pendingSync`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        // Eleven positions in column-list order; each nullable field binds NULL when absent rather
        // than an empty value, so the isNull checks on read turn it back into null.
        protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          // birthDate is a Long?; only null binds NULL, and any number, zero included, binds as an
          // integer.
          val _tmpBirthDate: Long? = entity.birthDate
          if (_tmpBirthDate == null) {
            statement.bindNull(3)
          } else {
            statement.bindLong(3, _tmpBirthDate)
          }
          // phone, notes, email, shopifyCustomerId and shop all follow the same null-or-text
          // pattern.
          val _tmpPhone: String? = entity.phone
          if (_tmpPhone == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpPhone)
          }
          val _tmpNotes: String? = entity.notes
          if (_tmpNotes == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpNotes)
          }
          // createdAt is taken from the entity like every other column, so on the update path the
          // stored creation time is overwritten; to keep it, pass the stored value back in.
          statement.bindLong(6, entity.createdAt)
          val _tmpEmail: String? = entity.email
          if (_tmpEmail == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpEmail)
          }
          val _tmpShopifyCustomerId: String? = entity.shopifyCustomerId
          if (_tmpShopifyCustomerId == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpShopifyCustomerId)
          }
          val _tmpShop: String? = entity.shop
          if (_tmpShop == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpShop)
          }
          // updatedAt drives both list orders and markSynced's comparison, so each edit must raise
          // it for markSynced to notice the newer edit.
          statement.bindLong(10, entity.updatedAt)
          // Written as 1 or 0; findPending's filter pendingSync = 1 relies on true being stored as
          // exactly 1.
          val _tmpPendingSync: Int = if (entity.pendingSync) 1 else 0
          statement.bindLong(11, _tmpPendingSync.toLong())
        }
      },
      object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
        // SQLite's default conflict action for a plain UPDATE is ABORT, so this behaves like
        // updateAdapter's UPDATE OR ABORT.
        protected override fun createQuery(): String =
            "UPDATE `clients` SET `id` = ?,`name` = ?,`birthDate` = ?,`phone` = ?,`notes` = ?,`createdAt` = ?,`email` = ?,`shopifyCustomerId` = ?,`shop` = ?,`updatedAt` = ?,`pendingSync` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          val _tmpBirthDate: Long? = entity.birthDate
          if (_tmpBirthDate == null) {
            statement.bindNull(3)
          } else {
            statement.bindLong(3, _tmpBirthDate)
          }
          val _tmpPhone: String? = entity.phone
          if (_tmpPhone == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpPhone)
          }
          val _tmpNotes: String? = entity.notes
          if (_tmpNotes == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpNotes)
          }
          statement.bindLong(6, entity.createdAt)
          val _tmpEmail: String? = entity.email
          if (_tmpEmail == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpEmail)
          }
          val _tmpShopifyCustomerId: String? = entity.shopifyCustomerId
          if (_tmpShopifyCustomerId == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpShopifyCustomerId)
          }
          val _tmpShop: String? = entity.shop
          if (_tmpShop == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpShop)
          }
          statement.bindLong(10, entity.updatedAt)
          val _tmpPendingSync: Int = if (entity.pendingSync) 1 else 0
          statement.bindLong(11, _tmpPendingSync.toLong())
          // Position 12 is the WHERE key, bound to the same id as position 1, so the clashing row
          // is rewritten in place.
          statement.bindText(12, entity.id)
        }
      },
  )

  /**
   * Used by update(); with no row for the id it changes nothing and, unlike upsert, never inserts.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<ClientEntity> = object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `clients` SET `id` = ?,`name` = ?,`birthDate` = ?,`phone` = ?,`notes` = ?,`createdAt` = ?,`email` = ?,`shopifyCustomerId` = ?,`shop` = ?,`updatedAt` = ?,`pendingSync` = ? WHERE `id` = ?"

    // Same binding as the upsert's update half: twelve positions, with the id both first and last.
    protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      val _tmpBirthDate: Long? = entity.birthDate
      if (_tmpBirthDate == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpBirthDate)
      }
      val _tmpPhone: String? = entity.phone
      if (_tmpPhone == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpPhone)
      }
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpNotes)
      }
      statement.bindLong(6, entity.createdAt)
      val _tmpEmail: String? = entity.email
      if (_tmpEmail == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpEmail)
      }
      val _tmpShopifyCustomerId: String? = entity.shopifyCustomerId
      if (_tmpShopifyCustomerId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpShopifyCustomerId)
      }
      val _tmpShop: String? = entity.shop
      if (_tmpShop == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpShop)
      }
      statement.bindLong(10, entity.updatedAt)
      val _tmpPendingSync: Int = if (entity.pendingSync) 1 else 0
      statement.bindLong(11, _tmpPendingSync.toLong())
      statement.bindText(12, entity.id)
    }
  }

  /**
   * Deletes by primary key only; the remaining fields of the passed entity are ignored.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<ClientEntity> = object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
    protected override fun createQuery(): String =
        "DELETE FROM `clients` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * Insert and any fallback update share one write transaction, so a failure in either step leaves
   * the table unchanged.
   */
  public override suspend fun upsert(client: ClientEntity): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, client)
  }

  /**
   * Returns Unit, so an id with no row goes unnoticed by the caller.
   */
  public override suspend fun update(client: ClientEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, client)
  }

  /**
   * Runs in a write transaction; an id with no row changes nothing.
   */
  public override suspend fun delete(client: ClientEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, client)
  }

  /**
   * Every client, most recently updated first; the flow re-queries on any write to clients,
   * including the flag changes made by markSynced.
   */
  public override fun observeAll(): Flow<List<ClientEntity>> {
    val _sql: String = "SELECT * FROM clients ORDER BY updatedAt DESC"
    // false means no transaction for the read; the array names clients as the only table that
    // wakes the flow.
    return createFlow(db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by column name on each run, so a column missing from clients
        // throws before any row is mapped.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfShopifyCustomerId: Int = getColumnIndexOrThrow(_stmt, "shopifyCustomerId")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        // With no clients the flow emits an empty list.
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // Nullable columns are checked with isNull first, so a NULL becomes a Kotlin null rather
          // than 0 or empty text.
          val _tmpBirthDate: Long?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getLong(_columnIndexOfBirthDate)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpShopifyCustomerId: String?
          if (_stmt.isNull(_columnIndexOfShopifyCustomerId)) {
            _tmpShopifyCustomerId = null
          } else {
            _tmpShopifyCustomerId = _stmt.getText(_columnIndexOfShopifyCustomerId)
          }
          val _tmpShop: String?
          if (_stmt.isNull(_columnIndexOfShop)) {
            _tmpShop = null
          } else {
            _tmpShop = _stmt.getText(_columnIndexOfShop)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Stored as an integer; any non-zero value reads as true.
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          _item =
              ClientEntity(_tmpId,_tmpName,_tmpBirthDate,_tmpPhone,_tmpNotes,_tmpCreatedAt,_tmpEmail,_tmpShopifyCustomerId,_tmpShop,_tmpUpdatedAt,_tmpPendingSync)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement whether or not mapping succeeded.
        _stmt.close()
      }
    }
  }

  /**
   * Substring match on name, phone or email. SQLite's LIKE ignores case only for ASCII letters, so
   * "abc" matches "xABCy" but accented letters must match in case. An empty query turns each
   * pattern into '%%', which every non-null value matches, so all clients come back; a NULL phone
   * or email only fails its own term. A % or _ inside the query acts as a wildcard, since there is
   * no ESCAPE clause.
   */
  public override fun search(query: String): Flow<List<ClientEntity>> {
    // The named :query stands three times in the SQL, so it is bound at 1, 2 and 3.
    val _sql: String = "SELECT * FROM clients WHERE name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR email LIKE '%' || ? || '%' ORDER BY updatedAt DESC"
    // Re-runs on every write to clients, so results track edits while the query stays the same; a
    // new query string needs a new flow.
    return createFlow(db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // All three placeholders get the same raw string; the % wrapping happens in SQL, so
        // callers pass plain text.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfShopifyCustomerId: Int = getColumnIndexOrThrow(_stmt, "shopifyCustomerId")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBirthDate: Long?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getLong(_columnIndexOfBirthDate)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpShopifyCustomerId: String?
          if (_stmt.isNull(_columnIndexOfShopifyCustomerId)) {
            _tmpShopifyCustomerId = null
          } else {
            _tmpShopifyCustomerId = _stmt.getText(_columnIndexOfShopifyCustomerId)
          }
          val _tmpShop: String?
          if (_stmt.isNull(_columnIndexOfShop)) {
            _tmpShop = null
          } else {
            _tmpShop = _stmt.getText(_columnIndexOfShop)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          _item =
              ClientEntity(_tmpId,_tmpName,_tmpBirthDate,_tmpPhone,_tmpNotes,_tmpCreatedAt,_tmpEmail,_tmpShopifyCustomerId,_tmpShop,_tmpUpdatedAt,_tmpPendingSync)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most one row: step() is called once, and false from it means no client has that id.
   */
  public override suspend fun findById(id: String): ClientEntity? {
    val _sql: String = "SELECT * FROM clients WHERE id = ?"
    // Read-only connection with no transaction; a one-shot lookup that does not follow later
    // changes.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfShopifyCustomerId: Int = getColumnIndexOrThrow(_stmt, "shopifyCustomerId")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _result: ClientEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBirthDate: Long?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getLong(_columnIndexOfBirthDate)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpShopifyCustomerId: String?
          if (_stmt.isNull(_columnIndexOfShopifyCustomerId)) {
            _tmpShopifyCustomerId = null
          } else {
            _tmpShopifyCustomerId = _stmt.getText(_columnIndexOfShopifyCustomerId)
          }
          val _tmpShop: String?
          if (_stmt.isNull(_columnIndexOfShop)) {
            _tmpShop = null
          } else {
            _tmpShop = _stmt.getText(_columnIndexOfShop)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          _result =
              ClientEntity(_tmpId,_tmpName,_tmpBirthDate,_tmpPhone,_tmpNotes,_tmpCreatedAt,_tmpEmail,_tmpShopifyCustomerId,_tmpShop,_tmpUpdatedAt,_tmpPendingSync)
        } else {
          // No matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clients still flagged, oldest updatedAt first, so the earliest pending edits are handled
   * first; an empty list means nothing is pending.
   */
  public override suspend fun findPending(): List<ClientEntity> {
    val _sql: String = "SELECT * FROM clients WHERE pendingSync = 1 ORDER BY updatedAt ASC"
    // A one-shot read: rows flagged after it returns wait for the next call.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfShopifyCustomerId: Int = getColumnIndexOrThrow(_stmt, "shopifyCustomerId")
        val _columnIndexOfShop: Int = getColumnIndexOrThrow(_stmt, "shop")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBirthDate: Long?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getLong(_columnIndexOfBirthDate)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpShopifyCustomerId: String?
          if (_stmt.isNull(_columnIndexOfShopifyCustomerId)) {
            _tmpShopifyCustomerId = null
          } else {
            _tmpShopifyCustomerId = _stmt.getText(_columnIndexOfShopifyCustomerId)
          }
          val _tmpShop: String?
          if (_stmt.isNull(_columnIndexOfShop)) {
            _tmpShop = null
          } else {
            _tmpShop = _stmt.getText(_columnIndexOfShop)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          _item =
              ClientEntity(_tmpId,_tmpName,_tmpBirthDate,_tmpPhone,_tmpNotes,_tmpCreatedAt,_tmpEmail,_tmpShopifyCustomerId,_tmpShop,_tmpUpdatedAt,_tmpPendingSync)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pass the updatedAt that findPending returned. Example: a client read with updatedAt 1000 is
   * edited again to 1500 before this call; markSynced(id, 1000) tests 1500 <= 1000, which fails,
   * so it returns 0 and the row stays pending for the next round. With no later edit, 1000 <= 1000
   * holds and 1 is returned. An unknown id also returns 0.
   */
  public override suspend fun markSynced(id: String, updatedAt: Long): Int {
    // changes() gives the rows this UPDATE touched: 0 when a newer edit kept the row pending.
    val _sql: String = "UPDATE clients SET pendingSync = 0 WHERE id = ? AND updatedAt <= ?"
    // Write transaction on one connection, so the changed-row count read below belongs to this
    // UPDATE.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        // Executes the UPDATE; it returns no rows.
        _stmt.step()
        // Counts the rows changed by the most recent statement on this connection, the UPDATE just
        // stepped, and this count is the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty: ClientEntity's columns are strings, longs and a boolean, which Room maps without
   * converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
