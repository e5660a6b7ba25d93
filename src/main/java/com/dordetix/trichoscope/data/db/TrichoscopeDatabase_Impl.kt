/*
 * Defines, creates and checks the SQLite schema for four tables (clients, analysis_reports,
 * products, pending_analyses) and hands out one DAO instance per DAO type. When Room opens the
 * file it uses the delegate from createOpenDelegate. That delegate creates the tables on a new
 * file, turns on foreign keys and starts the invalidation tracker on every open, and in
 * onValidateSchema compares each table's expected shape with what is on disk.
 * createInvalidationTracker and clearAllTables name the same four tables, so a new table must be
 * added to both lists as well as to the DDL and the validation. Each DAO is built lazily with this
 * database and then reused.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrichoscopeDatabase_Impl() : TrichoscopeDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to clientDao() still build
   * exactly one ClientDao_Impl, which holds this database.
   */
  private val _clientDao: Lazy<ClientDao> = lazy {
    ClientDao_Impl(this)
  }

  private val _analysisReportDao: Lazy<AnalysisReportDao> = lazy {
    AnalysisReportDao_Impl(this)
  }

  private val _productDao: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  private val _pendingAnalysisDao: Lazy<PendingAnalysisDao> = lazy {
    PendingAnalysisDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 9 with two hash strings; the first must stay identical to the one inserted
    // into room_master_table below, because Room compares the stored hash with this one on open.
    val _openDelegate1: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "a27216ce60d54cbac01d5a06f865b60c", "1dc11318c5a2233e038106d2d36b39ba") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // id is the TEXT primary key; birthDate, phone, notes, email, shop and the customer-id
        // column may be NULL, while createdAt, updatedAt and pendingSync are required INTEGERs.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `clients` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `birthDate` INTEGER, `phone` TEXT, `notes` TEXT, `createdAt` INTEGER NOT NULL, `email` TEXT, `shopifyCustomerId` TEXT, `shop` TEXT, `updatedAt` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Both clients indexes are non-unique, so several clients may share a name or an external
        // customer id.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_clients_shopifyCustomerId` ON `clients` (`shopifyCustomerId`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_clients_name` ON `clients` (`name`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `analysis_reports` (`id` TEXT NOT NULL, `clientId` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `imageUri` TEXT NOT NULL, `capturesJson` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `resultsJson` TEXT NOT NULL, `findingsJson` TEXT NOT NULL, `confirmedPathology` TEXT NOT NULL, `protocolJson` TEXT NOT NULL, `acquisitionProfile` TEXT NOT NULL, `aiConfidence` REAL NOT NULL, `isOfflineFallback` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`clientId`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the foreign-key column, so per-client lookups and the cascade delete avoid
        // scanning every report.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_analysis_reports_clientId` ON `analysis_reports` (`clientId`)")
        // products has no foreign keys or indexes; linked module ids are kept as a single required
        // TEXT column.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `imageUri` TEXT, `linkedModuleIdsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // pending_analyses stores clientId without a foreign key, so deleting a client leaves its
        // pending rows in place; lastError is the only nullable column.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `pending_analyses` (`id` TEXT NOT NULL, `clientId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `zone` TEXT NOT NULL, `light` TEXT NOT NULL, `magnification` TEXT NOT NULL, `profile` TEXT NOT NULL, `lastShampoo` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `imageUri` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`id`))")
        // Non-unique index on createdAt for reading the queue in creation order.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_pending_analyses_createdAt` ON `pending_analyses` (`createdAt`)")
        // room_master_table keeps one row at id 42; INSERT OR REPLACE overwrites it rather than
        // adding a second row.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a27216ce60d54cbac01d5a06f865b60c')")
      }

      // Only the four entity tables are dropped; SQLite drops each table's indexes with it, and
      // room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_analyses`")
      }

      // No seed data is inserted after the tables are created.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Clears full-text-search sync triggers before migrations run; none of the tables declared
        // here is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch, with a
      // message that shows the expected and the found TableInfo; later tables are not checked once
      // one fails.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsClients: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, declared type, not-null flag, position in the primary key (1
        // is the first key column, 0 means not part of the key) and default value, which is null
        // here.
        _columnsClients.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsClients.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsClients.put("birthDate", TableInfo.Column("birthDate", "INTEGER", false, 0, null, 1))
        _columnsClients.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, 1))
        _columnsClients.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, 1))
        _columnsClients.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsClients.put("email", TableInfo.Column("email", "TEXT", false, 0, null, 1))
        _columnsClients.put("shopifyCustomerId",
            TableInfo.Column("shopifyCustomerId", "TEXT", false, 0, null, 1))
        _columnsClients.put("shop", TableInfo.Column("shop", "TEXT", false, 0, null, 1))
        _columnsClients.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsClients.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null,
            1))
        // Empty set, so the clients table on disk must also have no foreign keys to pass
        // validation.
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesClients.add(TableInfo.Index("index_clients_shopifyCustomerId", false,
            listOf("shopifyCustomerId"), listOf("ASC")))
        _indicesClients.add(TableInfo.Index("index_clients_name", false, listOf("name"),
            listOf("ASC")))
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients,
            _indicesClients)
        val _existingClients: TableInfo = read(connection, "clients")
        // TableInfo equality covers columns, foreign keys and indexes, so an extra column or index
        // on disk, a changed nullability or a renamed index makes the schema invalid.
        if (!_infoClients.equals(_existingClients)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |clients(com.dordetix.trichoscope.data.db.entity.ClientEntity).
              | Expected:
              |""".trimMargin() + _infoClients + """
              |
              | Found:
              |""".trimMargin() + _existingClients)
        }
        // Expected analysis_reports shape: every column is NOT NULL, and aiConfidence is the only
        // REAL column.
        val _columnsAnalysisReports: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAnalysisReports.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsAnalysisReports.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null,
            1))
        _columnsAnalysisReports.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0,
            null, 1))
        _columnsAnalysisReports.put("imageUri", TableInfo.Column("imageUri", "TEXT", true, 0, null,
            1))
        _columnsAnalysisReports.put("capturesJson", TableInfo.Column("capturesJson", "TEXT", true,
            0, null, 1))
        _columnsAnalysisReports.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 0, null,
            1))
        _columnsAnalysisReports.put("resultsJson", TableInfo.Column("resultsJson", "TEXT", true, 0,
            null, 1))
        _columnsAnalysisReports.put("findingsJson", TableInfo.Column("findingsJson", "TEXT", true,
            0, null, 1))
        _columnsAnalysisReports.put("confirmedPathology",
            TableInfo.Column("confirmedPathology", "TEXT", true, 0, null, 1))
        _columnsAnalysisReports.put("protocolJson", TableInfo.Column("protocolJson", "TEXT", true,
            0, null, 1))
        _columnsAnalysisReports.put("acquisitionProfile",
            TableInfo.Column("acquisitionProfile", "TEXT", true, 0, null, 1))
        _columnsAnalysisReports.put("aiConfidence", TableInfo.Column("aiConfidence", "REAL", true, 0,
            null, 1))
        _columnsAnalysisReports.put("isOfflineFallback",
            TableInfo.Column("isOfflineFallback", "INTEGER", true, 0, null, 1))
        val _foreignKeysAnalysisReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, the local
        // columns and the referenced columns, matching the FOREIGN KEY clause in the CREATE TABLE
        // above.
        _foreignKeysAnalysisReports.add(TableInfo.ForeignKey("clients", "CASCADE", "NO ACTION",
            listOf("clientId"), listOf("id")))
        val _indicesAnalysisReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisReports.add(TableInfo.Index("index_analysis_reports_clientId", false,
            listOf("clientId"), listOf("ASC")))
        val _infoAnalysisReports: TableInfo = TableInfo("analysis_reports",
            _columnsAnalysisReports, _foreignKeysAnalysisReports, _indicesAnalysisReports)
        val _existingAnalysisReports: TableInfo = read(connection, "analysis_reports")
        if (!_infoAnalysisReports.equals(_existingAnalysisReports)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |analysis_reports(com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity).
              | Expected:
              |""".trimMargin() + _infoAnalysisReports + """
              |
              | Found:
              |""".trimMargin() + _existingAnalysisReports)
        }
        // Expected products shape: imageUri is the only nullable column, and both the foreign-key
        // and index sets stay empty.
        val _columnsProducts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProducts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsProducts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsProducts.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsProducts.put("imageUri", TableInfo.Column("imageUri", "TEXT", false, 0, null, 1))
        _columnsProducts.put("linkedModuleIdsJson", TableInfo.Column("linkedModuleIdsJson", "TEXT",
            true, 0, null, 1))
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts,
            _indicesProducts)
        val _existingProducts: TableInfo = read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |products(com.dordetix.trichoscope.data.db.entity.ProductEntity).
              | Expected:
              |""".trimMargin() + _infoProducts + """
              |
              | Found:
              |""".trimMargin() + _existingProducts)
        }
        // Expected pending_analyses shape: id is the sole primary key, and lastError is the only
        // column declared nullable.
        val _columnsPendingAnalyses: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingAnalyses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPendingAnalyses.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null,
            1))
        _columnsPendingAnalyses.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            1))
        _columnsPendingAnalyses.put("zone", TableInfo.Column("zone", "TEXT", true, 0, null, 1))
        _columnsPendingAnalyses.put("light", TableInfo.Column("light", "TEXT", true, 0, null, 1))
        _columnsPendingAnalyses.put("magnification", TableInfo.Column("magnification", "TEXT", true,
            0, null, 1))
        _columnsPendingAnalyses.put("profile", TableInfo.Column("profile", "TEXT", true, 0, null, 1))
        _columnsPendingAnalyses.put("lastShampoo", TableInfo.Column("lastShampoo", "TEXT", true, 0,
            null, 1))
        _columnsPendingAnalyses.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 0, null,
            1))
        _columnsPendingAnalyses.put("imageUri", TableInfo.Column("imageUri", "TEXT", true, 0, null,
            1))
        _columnsPendingAnalyses.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsPendingAnalyses.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0,
            null, 1))
        _columnsPendingAnalyses.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            1))
        // Empty foreign-key set, consistent with the DDL, where clientId has no REFERENCES clause.
        val _foreignKeysPendingAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingAnalyses.add(TableInfo.Index("index_pending_analyses_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        val _infoPendingAnalyses: TableInfo = TableInfo("pending_analyses", _columnsPendingAnalyses,
            _foreignKeysPendingAnalyses, _indicesPendingAnalyses)
        val _existingPendingAnalyses: TableInfo = read(connection, "pending_analyses")
        if (!_infoPendingAnalyses.equals(_existingPendingAnalyses)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |pending_analyses(com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity).
              | Expected:
              |""".trimMargin() + _infoPendingAnalyses + """
              |
              | Found:
              |""".trimMargin() + _existingPendingAnalyses)
        }
        // Reached only when all four tables match; a null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate1
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema declares no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Writes to these four tables notify observers of queries that read them; a table left out
    // here would not trigger refreshes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clients", "analysis_reports",
        "products", "pending_analyses")
  }

  public override fun clearAllTables() {
    // The flag tells the base class that the schema uses foreign keys, since analysis_reports
    // references clients, before rows are deleted from each listed table.
    super.performClear(true, "clients", "analysis_reports", "products", "pending_analyses")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    // Maps each DAO interface to the converter classes its implementation reports needing, so the
    // base class can match them against the converters supplied when the database is built.
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(ClientDao::class, ClientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnalysisReportDao::class, AnalysisReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingAnalysisDao::class, PendingAnalysisDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the returned set is empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // No automatic migrations are defined, so this returns an empty list whatever specs are passed
    // in.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazy value: the first call builds the DAO, and every later call
   * returns that same instance.
   */
  public override fun clientDao(): ClientDao = _clientDao.value

  public override fun analysisReportDao(): AnalysisReportDao = _analysisReportDao.value

  public override fun productDao(): ProductDao = _productDao.value

  public override fun pendingAnalysisDao(): PendingAnalysisDao = _pendingAnalysisDao.value
}
