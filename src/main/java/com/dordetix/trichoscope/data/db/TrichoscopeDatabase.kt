/*
 * Room database built from four tables: reports, clients, products and the pending-analysis queue.
 * Room generates the DAO implementations behind the abstract accessors.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.data.db.entity.ClientEntity
import com.dordetix.trichoscope.data.db.entity.PendingAnalysisEntity
import com.dordetix.trichoscope.data.db.entity.ProductEntity

/**
 * Version 9 is the schema reached by Migrations.MIGRATION_8_9, so any schema change needs this
 * raised along with a new migration step.
 */
@Database(
    entities = [
        AnalysisReportEntity::class,
        ClientEntity::class,
        ProductEntity::class,
        PendingAnalysisEntity::class,
    ],
    version = 9,
    exportSchema = true,
)
abstract class TrichoscopeDatabase : RoomDatabase() {
    abstract fun analysisReportDao(): AnalysisReportDao
    abstract fun clientDao(): ClientDao
    abstract fun productDao(): ProductDao
    abstract fun pendingAnalysisDao(): PendingAnalysisDao
}
