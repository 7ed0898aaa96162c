/*
 * Migrates the schema from version 1 to 2 by adding a non-null arType column; existing rows take
 * its declared default.
 */
package app.alvevo.dao

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("""ALTER TABLE ArEffect ADD COLUMN arType TEXT NOT NULL DEFAULT ''""")
    }
}

fun getMigration1To2(): Migration = MIGRATION_1_2
