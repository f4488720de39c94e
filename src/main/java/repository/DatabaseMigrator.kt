package repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import core.storage.StorageUtils
import database.DbAdapter
import model.SdkInstance
import storage.QueryParams

/**
 * Copies the core tables' rows from the database being left into the instance's current one; the
 * encrypted column of each table is decrypted as the source instance stored it and encrypted as the
 * target instance stores it.
 */
internal class DatabaseMigrator(
    private val context: Context,
    private val sourceSdkInstance: SdkInstance,
    private val targetSdkInstance: SdkInstance,
    private val sourceDbAdapter: DbAdapter,
    private val targetDbAdapter: DbAdapter
) {
    private val encryptedColumns = mapOf(
        "ATTRIBUTE_CACHE" to "value", "MESSAGES" to "msg", "KEY_VALUE_STORE" to "value", "DATAPOINTS" to "details"
    )

    fun migrate() {
        for ((table, encryptedColumn) in encryptedColumns) {
            sourceDbAdapter.query(table, QueryParams(null, null))?.use { cursor ->
                while (cursor.moveToNext()) {
                    val values = ContentValues()
                    for (index in 0 until cursor.columnCount) {
                        val column = cursor.getColumnName(index)
                        when {
                            column == "_id" -> Unit
                            cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER -> values.put(column, cursor.getLong(index))
                            else -> values.put(column, cursor.getString(index))
                        }
                    }
                    values.getAsString(encryptedColumn)?.let {
                        val plain = StorageUtils.decryptIfEnabled(context, sourceSdkInstance, it)
                        values.put(encryptedColumn, StorageUtils.encryptIfEnabled(context, targetSdkInstance, plain))
                    }
                    targetDbAdapter.insert(table, values)
                }
            }
        }
    }
}
