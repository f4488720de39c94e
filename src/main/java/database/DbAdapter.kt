package database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.storage.StorageUtils
import model.SdkInstance
import storage.QueryParams
import storage.WhereClause

/**
 * An instance's database: the plain or the encrypted file (StorageUtils.getInteractionsStorageName),
 * opened on first use.
 */
class DbAdapter(val context: Context, val sdkInstance: SdkInstance) {
    private val helper = DatabaseHelper(context, StorageUtils.getInteractionsStorageName(sdkInstance))

    fun insert(table: String, contentValue: ContentValues): Long =
        helper.writableDatabase.insert(table, null, contentValue)

    fun update(table: String, values: ContentValues, where: WhereClause?): Int =
        helper.writableDatabase.update(table, values, where?.columns, where?.args)

    fun query(table: String, queryParams: QueryParams): Cursor? = helper.readableDatabase.query(
        table, queryParams.columnNames, queryParams.whereClause?.columns,
        queryParams.whereClause?.args, null, null, queryParams.sortBy,
        queryParams.limit.takeIf { it > 0 }?.toString()
    )

    fun delete(table: String, where: WhereClause?): Int =
        helper.writableDatabase.delete(table, where?.columns, where?.args)

    fun deleteAll(table: String): Int = delete(table, null)

    /**
     * Empties every table of the database.
     */
    fun deleteAll() {
        val database = helper.writableDatabase
        database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)
            .use { tables -> while (tables.moveToNext()) database.delete(tables.getString(0), null, null) }
    }

    fun close() = helper.close()
}

/**
 * The tables the repositories use: user attributes, inbox messages, key/value entries, the data
 * points that tracked events become and the universal-link clicks.
 */
private class DatabaseHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ATTRIBUTE_CACHE (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, " +
                "last_tracked_time INTEGER, datatype TEXT, attribute_level TEXT)"
        )
        db.execSQL(
            "CREATE TABLE MESSAGES (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, msg TEXT, " +
                "msg_tag TEXT, gtime INTEGER, msgttl INTEGER, msgclicked INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE KEY_VALUE_STORE (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT, " +
                "timestamp INTEGER)"
        )
        db.execSQL("CREATE TABLE DATAPOINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, gtime INTEGER, details TEXT)")
        // The in-app module's campaigns, with their display state, and its delivery stats to upload
        db.execSQL(
            "CREATE TABLE INAPP_CAMPAIGNS (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT UNIQUE, status TEXT, " +
                "meta TEXT, shown_count INTEGER DEFAULT 0, last_show_time INTEGER DEFAULT 0, last_update INTEGER DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE INAPP_STATS (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, request_id TEXT, payload TEXT)")
        db.execSQL(
            "CREATE TABLE ULINK_DATA_POINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_info TEXT, " +
                "event_timestamp INTEGER, debug_meta TEXT, meta TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
