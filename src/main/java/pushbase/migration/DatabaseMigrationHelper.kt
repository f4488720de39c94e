package pushbase.migration

import android.content.Context
import android.database.Cursor
import contract.CampaignListContract
import contract.PushRepostContract
import database.DbAdapter
import encryption.DatabaseMigration
import model.SdkInstance
import storage.QueryParams

/**
 * Copies rows of two tables from one of an instance's databases into the other when its storage
 * encryption changes; source rows are only read, never deleted.
 */
class DatabaseMigrationHelper : DatabaseMigration {

    val tag = "PushBase_9.7.0_DatabaseMigrationHelper"

    override fun migrateToEncryptedDatabase(
        sdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) = migrate(
        unEncryptedDbAdapter.context, unEncryptedDbAdapter.sdkInstance, sdkInstance, unEncryptedDbAdapter, encryptedDbAdapter
    )

    /**
     * The same copy the other way: the encrypted database is the source.
     */
    override fun migrateToUnencryptedDatabase(
        context: Context,
        previousSdkInstance: SdkInstance,
        sdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) = migrate(context, previousSdkInstance, sdkInstance, encryptedDbAdapter, unEncryptedDbAdapter)

    fun migrate(
        context: Context,
        previousSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // Rows are decoded with the previous instance's mapper and encoded with the encrypted
        // instance's mapper, so each side uses its own instance.
        val unencryptedMigrationMapper = MigrationMapper(context, previousSdkInstance)
        val encryptedMigrationMapper = MigrationMapper(context, encryptedSdkInstance)

        // Each table runs in its own try block, so a failure here is logged and the campaign list
        // is still migrated.
        migratePushRepostCampaignsTable(
            unencryptedDbAdapter,
            encryptedDbAdapter,
            unencryptedMigrationMapper,
            encryptedMigrationMapper,
            encryptedSdkInstance
        )

        migrateCampaignListTable(
            unencryptedDbAdapter,
            encryptedDbAdapter,
            encryptedSdkInstance,
            encryptedMigrationMapper
        )
    }

    fun migratePushRepostCampaignsTable(
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
        unencryptedMigrationMapper: MigrationMapper,
        encryptedMigrationMapper: MigrationMapper,
        sdkInstance: SdkInstance
    ) {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag migratePushRepostCampaignsTable() : will migrate data"
            }
            cursor = unencryptedDbAdapter.query(
                "PUSH_REPOST_CAMPAIGNS",
                QueryParams(PushRepostContract.pushRepostProjection(), null)
            )
            // A null cursor or an empty table inserts nothing, yet still logs completion.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val campaign = unencryptedMigrationMapper.toPushRepostCampaign(cursor)
                        // Rows the mapper cannot turn into a campaign are skipped.
                        if (campaign != null) {
                            encryptedDbAdapter.insert(
                                "PUSH_REPOST_CAMPAIGNS",
                                encryptedMigrationMapper.toContentValues(campaign)
                            )
                        }
                    } while (cursor.moveToNext())
                }
            }
            sdkInstance.logger.log {
                "$tag migratePushRepostCampaignsTable() : migration completed"
            }
        } catch (e: Throwable) {
            // Any Throwable ends this table's copy; rows already inserted are not rolled back
            // here.
            sdkInstance.logger.log(1, e) {
                "$tag migratePushRepostCampaignsTable() : "
            }
        } finally {
            // Runs even when the query threw; the cursor is then still null.
            cursor?.close()
        }
    }

    fun migrateCampaignListTable(
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
        sdkInstance: SdkInstance,
        encryptedMigrationMapper: MigrationMapper
    ) {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag migrateCampaignListTable() : will migrate data"
            }
            cursor = unencryptedDbAdapter.query(
                "CAMPAIGNLIST",
                QueryParams(CampaignListContract.campaignListProjection(), null)
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by index, so this depends on the order of
                        // campaignListProjection(); index 0 is not copied, and index 4 is passed
                        // before index 3.
                        val campaignId = cursor.getString(1)
                        encryptedDbAdapter.insert(
                            "CAMPAIGNLIST",
                            encryptedMigrationMapper.toCampaignListValues(
                                campaignId,
                                cursor.getLong(2),
                                cursor.getString(4),
                                cursor.getLong(3)
                            )
                        )
                    } while (cursor.moveToNext())
                }
            }
            sdkInstance.logger.log {
                "$tag migrateCampaignListTable() : migration completed"
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag migrateCampaignListTable() : "
            }
        } finally {
            cursor?.close()
        }
    }
}
