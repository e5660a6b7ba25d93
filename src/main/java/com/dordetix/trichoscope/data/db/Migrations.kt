package com.dordetix.trichoscope.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migraciones versionadas del esquema Room.
 */
object Migrations {

    /**
     * v1 -> v2: se agregan a la ficha de cliente los campos de contacto, enlace con
     * Shopify y control de sincronización, sin tocar las columnas existentes.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        // The columns are added before the UPDATE that fills updatedAt, and the indexes come last.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Contacto y enlace con la tienda: opcionales, así que admiten NULL.
            db.execSQL("ALTER TABLE clients ADD COLUMN email TEXT")
            db.execSQL("ALTER TABLE clients ADD COLUMN shopifyCustomerId TEXT")
            db.execSQL("ALTER TABLE clients ADD COLUMN shop TEXT")

            // La edición y el estado de sincronización de la versión 2.
            db.execSQL("ALTER TABLE clients ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
            // Default 1 leaves every client created before v2 pending, so all of them show up in
            // findPending after upgrading.
            db.execSQL("ALTER TABLE clients ADD COLUMN pendingSync INTEGER NOT NULL DEFAULT 1")

            // En la ficha previa, la "última edición" es la de su creación.
            db.execSQL("UPDATE clients SET updatedAt = createdAt")

            // Índices para las consultas por estas columnas.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_clients_shopifyCustomerId " +
                    "ON clients(shopifyCustomerId)",
            )
            // The names follow Room's index_<table>_<column> pattern and must match the indices
            // Room expects for the entity, or the schema check fails when the database opens.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_clients_name ON clients(name)")
        }
    }

    /**
     * v2 -> v3: la cola de análisis pendientes.
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Columns, types and nullability must match what Room expects for
            // PendingAnalysisEntity, because Room validates the table on open.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS pending_analyses (
                    id TEXT NOT NULL PRIMARY KEY,
                    clientId TEXT NOT NULL,
                    moduleId TEXT NOT NULL,
                    imageUri TEXT NOT NULL,
                    createdAt INTEGER NOT NULL,
                    attempts INTEGER NOT NULL DEFAULT 0,
                    lastError TEXT
                )
                """.trimIndent(),
            )
            // Backs the ORDER BY createdAt ASC reads of the queue.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_pending_analyses_createdAt " +
                    "ON pending_analyses(createdAt)",
            )
        }
    }

    /**
     * v3 -> v4: la agrupación por zona. La cola recuerda la sesión y la zona de cada
     * foto, y el informe guarda sus fotografías y hallazgos.
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rows queued before v4 get an empty session and zone, since NOT NULL needs a default
            // here.
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN sessionId TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN zone TEXT NOT NULL DEFAULT ''")
            // Reports from before v4 hold an empty string rather than JSON here, so the code that
            // parses them must accept it.
            db.execSQL("ALTER TABLE analysis_reports ADD COLUMN capturesJson TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE analysis_reports ADD COLUMN findingsJson TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * v4 -> v5: el informe guarda la patología confirmada.
     */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE analysis_reports ADD COLUMN confirmedPathology TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * v5 -> v6: el informe guarda el protocolo de cuidado.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE analysis_reports ADD COLUMN protocolJson TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * v6 -> v7: la cola guarda la luz y el perfil de cada captura, y el informe guarda
     * el perfil de adquisición. Todo por defecto '' para las filas previas.
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN light TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN profile TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE analysis_reports ADD COLUMN acquisitionProfile TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * v7 -> v8: la cola guarda la magnificación de cada captura. Por defecto '' para
     * las capturas previas.
     */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN magnification TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * v8 -> v9: la cola guarda la fecha del último shampoo de cada captura. Por defecto
     * '' para las capturas previas.
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE pending_analyses ADD COLUMN lastShampoo TEXT NOT NULL DEFAULT ''")
        }
    }

    /** Todas las migraciones, en orden ascendente. */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
    )
}
