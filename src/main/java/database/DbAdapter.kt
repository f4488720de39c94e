package database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import contract.CampaignListContract
import contract.PushRepostContract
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

    fun insert(tableName: String, contentValue: ContentValues): Long =
        helper.writableDatabase.insert(tableName, null, contentValue)

    fun update(tableName: String, contentValue: ContentValues, whereClause: WhereClause?): Int =
        helper.writableDatabase.update(tableName, contentValue, whereClause?.selection, whereClause?.selectionArgs)

    fun query(tableName: String, queryParams: QueryParams): Cursor? = helper.readableDatabase.query(
        tableName, queryParams.projection, queryParams.whereClause?.selection,
        queryParams.whereClause?.selectionArgs, null, null, null
    )

    fun delete(tableName: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(tableName, whereClause?.selection, whereClause?.selectionArgs)

    fun close() = helper.close()
}

/**
 * The tables the repositories use: user attributes, inbox messages, key/value entries and the data
 * points that tracked events become; and the push module's campaigns.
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
        db.execSQL(CampaignListContract.CREATE)
        db.execSQL(PushRepostContract.CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
