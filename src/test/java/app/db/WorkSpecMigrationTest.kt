/*
 * Creates a version-4 SQLite database with one workspec row, then applies three migrations to it
 * in turn. After each, it checks that the row survives and that the expected columns or index are
 * present.
 */
package app.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.db.migrations.WorkSpecMigration4To5
import app.db.migrations.WorkSpecMigration7To8
import app.db.migrations.WorkSpecMigration8To9
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkSpecMigrationTest {

    /**
     * Reads every row of a query as one string of its column values joined by commas.
     */
    private fun SupportSQLiteDatabase.strings(sql: String) =
        query(sql).use { c -> List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString(",") { c.getString(it) } } }

    @Test
    fun eachMigrationAddsItsColumnsOrIndexAndKeepsTheRows() {
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name("work.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(4) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE workspec (id TEXT NOT NULL PRIMARY KEY, period_start_time INTEGER NOT NULL)")
                    db.execSQL("INSERT INTO workspec VALUES ('w1', 100)")
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            })
            .build()
        val db = FrameworkSQLiteOpenHelperFactory().create(configuration).writableDatabase
        assertEquals(4, db.version)

        assertEquals(4 to 5, WorkSpecMigration4To5.startVersion to WorkSpecMigration4To5.endVersion)
        WorkSpecMigration4To5.migrate(db)
        // 4 to 5 adds two columns that read -1 for the existing row. The column list below names
        // them trigger_content_update_delay and trigger_max_content_delay.
        assertEquals(listOf("w1,100,-1,-1"), db.strings("SELECT * FROM workspec"))
        // Applied straight after 4 to 5, so only its own index is checked.
        WorkSpecMigration7To8.migrate(db)
        assertTrue(db.strings("PRAGMA index_list(workspec)").any { "index_WorkSpec_period_start_time" in it })
        WorkSpecMigration8To9.migrate(db)
        // 8 to 9 adds run_in_foreground, which reads 0 for the existing row.
        assertEquals(listOf("w1,0"), db.strings("SELECT id, run_in_foreground FROM workspec"))
        assertEquals(
            listOf("id", "period_start_time", "trigger_content_update_delay", "trigger_max_content_delay", "run_in_foreground"),
            db.strings("SELECT name FROM pragma_table_info('workspec')")
        )
    }
}
