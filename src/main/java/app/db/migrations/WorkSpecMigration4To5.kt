/*
 * Room migration from version 4 to 5 that adds two non-null integer columns to workspec.
 */
package app.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object WorkSpecMigration4To5 : Migration(startVersion = 4, endVersion = 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The default -1 fills existing rows so NOT NULL holds, and SQLite's ALTER TABLE adds one
        // column per statement.
        db.execSQL(
            "ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` " +
                "INTEGER NOT NULL DEFAULT -1"
        )
        db.execSQL(
            "ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` " +
                "INTEGER NOT NULL DEFAULT -1"
        )
    }
}
