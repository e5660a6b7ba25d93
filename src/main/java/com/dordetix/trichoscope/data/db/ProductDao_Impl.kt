/*
 * Implements ProductDao against the `products` table with hand-written SQL. Three adapters hold
 * the write statements and bind an entity's fields to their placeholders. Each write method runs
 * its adapter inside performSuspending as a read-write transaction. The two readers build
 * ProductEntity rows by looking up column indices by name and mapping each row field by field.
 * observeAll returns a Flow that reruns its query whenever Room marks `products` as changed.
 * findById runs once, read-only and outside a transaction.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dordetix.trichoscope.data.db.entity.ProductEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ProductDao_Impl(
  __db: RoomDatabase,
) : ProductDao {
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  /**
   * OR REPLACE means that on a uniqueness conflict, such as a row sharing a unique key, the old
   * row is deleted and this one is inserted. Writing the same product twice therefore overwrites
   * it rather than throwing.
   */
  private val insertAdapter: EntityInsertAdapter<ProductEntity> = object : EntityInsertAdapter<ProductEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `products` (`id`,`name`,`description`,`imageUri`,`linkedModuleIdsJson`) VALUES (?,?,?,?,?)"

    // Placeholder indices 1 to 5 follow the column list order in createQuery. imageUri is the only
    // nullable field, so a null is bound explicitly as SQL NULL.
    protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.description)
      val _tmpImageUri: String? = entity.imageUri
      if (_tmpImageUri == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpImageUri)
      }
      statement.bindText(5, entity.linkedModuleIdsJson)
    }
  }

  /**
   * The row is matched by the entity's own id. An update therefore cannot move a row to another
   * id, and an entity whose id is not stored changes nothing. OR ABORT makes a constraint
   * violation fail the statement instead of replacing rows.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<ProductEntity> = object : EntityDeleteOrUpdateAdapter<ProductEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `products` SET `id` = ?,`name` = ?,`description` = ?,`imageUri` = ?,`linkedModuleIdsJson` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.description)
      val _tmpImageUri: String? = entity.imageUri
      if (_tmpImageUri == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpImageUri)
      }
      statement.bindText(5, entity.linkedModuleIdsJson)
      // Placeholder 6 is the WHERE key. It receives the same value as placeholder 1, so the id
      // written always equals the id matched.
      statement.bindText(6, entity.id)
    }
  }

  /**
   * Only the id is bound, so the other fields of the entity passed in play no part in which row is
   * deleted.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<ProductEntity> = object : EntityDeleteOrUpdateAdapter<ProductEntity>() {
    protected override fun createQuery(): String =
        "DELETE FROM `products` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * The flags mean not read-only and inside a transaction.
   */
  public override suspend fun insert(product: ProductEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, product)
  }

  /**
   * All products are inserted in list order within one transaction. An exception thrown partway
   * ends it without committing, and an empty list writes no rows.
   */
  public override suspend fun insertAll(products: List<ProductEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, products)
  }

  /**
   * The adapter's count of affected rows is discarded, so callers cannot tell whether any row
   * matched.
   */
  public override suspend fun update(product: ProductEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, product)
  }

  public override suspend fun delete(product: ProductEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, product)
  }

  public override fun observeAll(): Flow<List<ProductEntity>> {
    // A replaced row gets a new rowid, so the latest written product comes first.
    val _sql: String = "SELECT * FROM products ORDER BY rowid DESC"
    // The `false` asks for no transaction around the read. Each change to `products` reruns the
    // lambda and emits a fresh, complete list.
    return createFlow(db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once per run by column name, so the column order of `SELECT *` does
        // not matter. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfLinkedModuleIdsJson: Int = getColumnIndexOrThrow(_stmt, "linkedModuleIdsJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Each step advances one row, and an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpLinkedModuleIdsJson: String
          _tmpLinkedModuleIdsJson = _stmt.getText(_columnIndexOfLinkedModuleIdsJson)
          _item =
              ProductEntity(_tmpId,_tmpName,_tmpDescription,_tmpImageUri,_tmpLinkedModuleIdsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(id: String): ProductEntity? {
    val _sql: String = "SELECT * FROM products WHERE id = ?"
    // The query reads only, with no transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder sits at index 1.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfLinkedModuleIdsJson: Int = getColumnIndexOrThrow(_stmt, "linkedModuleIdsJson")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpLinkedModuleIdsJson: String
          _tmpLinkedModuleIdsJson = _stmt.getText(_columnIndexOfLinkedModuleIdsJson)
          _result =
              ProductEntity(_tmpId,_tmpName,_tmpDescription,_tmpImageUri,_tmpLinkedModuleIdsJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a String, so no type converter is
     * involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
