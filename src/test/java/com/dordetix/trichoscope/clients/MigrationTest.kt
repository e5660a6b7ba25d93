/*
 * Builds an old database file by hand, then lets the app open it and checks the migrated data. A
 * RuleChain makes the SQL step run before the activity rule starts the app, and LazyApplication
 * delays the Application until it is first touched. Because of that, the app finds the prepared
 * file instead of creating a new one. The test then reads the data back through Home and through
 * the repositories.
 */
package com.dordetix.trichoscope.clients

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.singleton
import com.dordetix.trichoscope.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/**
 * A version 1 database, written with plain SQL before the app starts, opens through
 * Migrations.ALL at version 9 with its client and report kept.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MigrationTest {
    /**
     * This rule is not annotated itself. It is wrapped in the chain below so that it starts after
     * the database is written.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Robolectric's data folder for the app, made before the app exists so that it opens this file. */
    private val versionOne = object : ExternalResource() {
        override fun before() {
            val dir = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.dordetix.trichoscope-dataDir").resolve("databases").toFile()
            dir.mkdirs()
            // The file name must be the one the app's Room database opens, or migrations never
            // run.
            SQLiteDatabase.openOrCreateDatabase(dir.resolve("trichoscope.db"), null).use { db ->
                db.execSQL("CREATE TABLE clients (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, birthDate INTEGER, phone TEXT, notes TEXT, createdAt INTEGER NOT NULL)")
                // The foreign key with ON DELETE CASCADE is the same one the cascade test in
                // ClientsTest relies on after migration.
                db.execSQL("CREATE TABLE analysis_reports (id TEXT NOT NULL PRIMARY KEY, clientId TEXT NOT NULL, capturedAt INTEGER NOT NULL, imageUri TEXT NOT NULL, moduleId TEXT NOT NULL, resultsJson TEXT NOT NULL, aiConfidence REAL NOT NULL, isOfflineFallback INTEGER NOT NULL, FOREIGN KEY(clientId) REFERENCES clients(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
                db.execSQL("CREATE INDEX index_analysis_reports_clientId ON analysis_reports (clientId)")
                db.execSQL("CREATE TABLE products (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, description TEXT NOT NULL, imageUri TEXT, linkedModuleIdsJson TEXT NOT NULL)")
                // birthDate and notes are NULL and phone is set, so nullable columns come through
                // the migration.
                db.execSQL("INSERT INTO clients VALUES (?, ?, NULL, ?, NULL, ?)", arrayOf("c1", "Denise Ancienne", "0700", 1600000000000L))
                db.execSQL("INSERT INTO analysis_reports VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf("r1", "c1", 1600000500000L, "file:///r1.jpg", "trichoscopie", "{\"modules\":[],\"overallQuality\":\"bonne\"}", 0.8, 0))
                // This sets SQLite's user_version, which Room reads to decide which migrations to
                // run, starting from 1.
                db.version = 1
            }
        }
    }

    /**
     * outerRule runs versionOne's before first, then the compose rule launches the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(versionOne).around(compose)

    @Test
    fun versionOneDatabaseOpensMigratedWithItsData() {
        // The migrated client shows twice on Home: as a recent client and as the client of the
        // recent analysis.
        until { compose.onAllNodesWithText("Denise Ancienne").fetchSemanticsNodes().size == 2 }
        val client = runBlocking { singleton<ClientRepository>().getById("c1").first() }!!
        // Version 2 stamps updatedAt with createdAt and leaves old clients pending for the server.
        assertEquals(client.createdAt, client.updatedAt)
        // pending() lists the migrated client, so old rows are queued for the server.
        assertEquals(listOf("c1"), runBlocking { singleton<ClientRepository>().pending() }.map { it.id })
        val report = runBlocking { singleton<AnalysisReportRepository>().getAllForClient("c1").first() }.single()
        // A report from before confirmedPathology existed reads back with an empty value, and the
        // REAL 0.8 comes back as 0.8f.
        assertEquals("" to 0.8f, report.confirmedPathology to report.aiConfidence)
    }
}
