/*
 * Reads, writes and removes rows of KEY_VALUE_STORE through the instance's DbAdapter, and passes
 * each value through StorageUtils on the way in and out. put works as an upsert: it first updates
 * the row with that key, and inserts only when no row changed, so a key keeps one row while only
 * put writes it.
 */
package repository

import android.content.ContentValues
import android.content.Context
import core.storage.StorageUtils
import database.DbAdapter
import model.SdkInstance
import model.StorageEntry
import storage.QueryParams
import storage.WhereClause

/**
 * Key/value entries in the instance's database (KEY_VALUE_STORE); values are encrypted when the
 * instance's storage is.
 */
class PreferenceStorage(
    private val context: Context,
    private val dbAdapter: DbAdapter,
    private val sdkInstance: SdkInstance
) {
    fun get(key: String): StorageEntry? {
        // A null cursor, or a cursor with no row, gives null; use closes the cursor on either
        // return, and only the first matching row is read.
        dbAdapter.query("KEY_VALUE_STORE", QueryParams(arrayOf("value"), WhereClause("key = ?", arrayOf(key))))
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                return StorageEntry(key, StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(0)))
            }
        return null
    }

    fun put(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, value))
            put("timestamp", System.currentTimeMillis())
        }
        // update returns the number of rows it changed; zero means the key has no row yet, so the
        // same values are inserted.
        if (dbAdapter.update("KEY_VALUE_STORE", values, WhereClause("key = ?", arrayOf(key))) == 0) {
            dbAdapter.insert("KEY_VALUE_STORE", values)
        }
    }

    fun saveKeyValue(entry: StorageEntry) = put(entry.key, entry.value)

    fun delete(key: String) {
        dbAdapter.delete("KEY_VALUE_STORE", WhereClause("key = ?", arrayOf(key)))
    }
}
