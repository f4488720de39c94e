package campaigns.universallink

import android.content.Context
import android.database.Cursor
import encryption.DatabaseMigration
import database.DbAdapter
import contract.DataPointColumns
import model.UniversalLinkClickMeta
import model.SdkInstance
import storage.QueryParams

/**
 * Helper class for handling database migrations of universal link data points.
 *
 * Provides logic for encrypting, decrypting, and copying universal link data
 * between unencrypted and encrypted database storage.
 */
internal class DatabaseMigrationHelper : DatabaseMigration {

    private val tag = "CAMPAIGNS_CORE_1.6.0_DatabaseMigrationHelper"

    private val mapper = UniversalLinkClickMapper()

    /**
     * Decrypts universal link data points from the encrypted database to the unencrypted one.
     */
    override
    /**
     * Rows are read from the encrypted adapter and written to the unencrypted one. Only
     * encryptedSdkInstance is used, and only for logging.
     */
    fun migrateToUnencryptedDatabase(
        context: Context,
        previousSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        copyUniversalLinkDataPoints(
            encryptedSdkInstance,
            fromDbAdapter = encryptedDbAdapter,
            toDbAdapter = unencryptedDbAdapter
        )
    }

    /**
     * Encrypts universal link data points from the unencrypted database to the encrypted one.
     */
    override
    fun migrateToEncryptedDatabase(
        sdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        copyUniversalLinkDataPoints(
            sdkInstance,
            fromDbAdapter = unencryptedDbAdapter,
            toDbAdapter = encryptedDbAdapter
        )
    }

    /**
     * Copies universal link data points between two database adapters.
     *
     * @param sdkInstance SDK instance used for logging.
     * @param fromDbAdapter Source database adapter.
     * @param toDbAdapter Destination database adapter.
     */
    fun copyUniversalLinkDataPoints(
        sdkInstance: SdkInstance,
        fromDbAdapter: DbAdapter,
        toDbAdapter: DbAdapter
    ) {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag migrateUniversalLinkDataPointsTable(): started"
            }
            // There is no where clause, sort or limit, so every row is copied.
            cursor = fromDbAdapter.query(
                table = "ULINK_DATA_POINTS",
                queryParams = QueryParams(
                    columnNames = DataPointColumns.all(),
                    whereClause = null
                )
            )
            // moveToFirst returns false on an empty table, so nothing is inserted and the
            // completion is still logged.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val meta: UniversalLinkClickMeta = mapper.fromCursor(cursor)
                    // The insert result is ignored. Because the mapper drops _id, copied rows get
                    // new ids in the destination, and rows already there are not cleared first.
                    toDbAdapter.insert(
                        table = "ULINK_DATA_POINTS",
                        contentValue = mapper.toContentValues(meta)
                    )
                } while (cursor.moveToNext())
            }
            sdkInstance.logger.log {
                "$tag migrateUniversalLinkDataPointsTable(): completed"
            }
        } catch (e: Throwable) {
            // Any failure stops the copy at the current row and is only logged. Rows inserted
            // before the failure are not removed here.
            sdkInstance.logger.log(1, e) {
                "$tag migrateUniversalLinkDataPointsTable(): "
            }
        } finally {
            cursor?.close()
        }
    }
}
