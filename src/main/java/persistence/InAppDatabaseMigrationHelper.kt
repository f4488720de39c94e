/*
 * Moves the in-app campaign and stats tables between an instance's plain and encrypted databases.
 * Both directions share one copy-then-delete routine, with source and target swapped.
 */
package persistence

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import database.DbAdapter
import encryption.DatabaseMigration
import inapp.cache.CampaignRepository
import model.SdkInstance
import storage.QueryParams

/**
 * Moves the in-app tables between an instance's plain and encrypted databases.
 */
internal class InAppDatabaseMigrationHelper : DatabaseMigration {

    override fun migrateToEncryptedDatabase(sdkInstance: SdkInstance, unEncryptedDbAdapter: DbAdapter, encryptedDbAdapter: DbAdapter) =
        move(unEncryptedDbAdapter, encryptedDbAdapter)

    override fun migrateToUnencryptedDatabase(
        context: Context,
        previousSdkInstance: SdkInstance,
        sdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) = move(encryptedDbAdapter, unEncryptedDbAdapter)

    private fun move(from: DbAdapter, to: DbAdapter) {
        listOf(CampaignRepository.CAMPAIGNS, CampaignRepository.STATS).forEach { table ->
            from.query(table, QueryParams(null, null))?.use { cursor ->
                while (cursor.moveToNext()) {
                    // The _id column is dropped so that the target database assigns new row ids.
                    to.insert(table, ContentValues().apply { DatabaseUtils.cursorRowToContentValues(cursor, this); remove("_id") })
                }
            }
            // The source table is emptied after its rows are copied, and also when the query
            // returned null.
            from.delete(table, null)
        }
    }
}
