/*
 * Keeps universal link click records in the ULINK_DATA_POINTS table through
 * dataAccessor.dbAdapter, and keeps identifier bookkeeping in dataAccessor.sharedPreference under
 * two keys. Most methods wrap their work in try/catch, log the throwable at level 1, and return a
 * sentinel (-1, -1L or an empty list) or nothing, so callers see failure as a value rather than an
 * exception. The identifier, enabled-flag and base request lookups have no catch. Click rows are
 * written and read through UniversalLinkClickMapper, whose content values leave _id out, so the id
 * is used only to pick rows for delete and update.
 */
package campaigns.universallink

import android.content.Context
import android.database.Cursor
import app.identity.BaseRequest
import contract.DataPointColumns
import database.DbAdapter
import exceptions.SdkException
import util.BaseRequestHelper
import app.utils.JsonProvider
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import model.UniversalLinkClickMeta
import org.json.JSONException
import model.SdkInstance
import app.storage.DataAccessor
import storage.QueryParams
import storage.WhereClause
import utils.DeviceIdProvider

/**
 * Implementation of [UniversalLinkRepository] for managing universal link data locally.
 *
 * Responsible for deleting, updating, querying, and clearing user identifiers
 * associated with universal link clicks.
 */
 internal class UniversalLinkLocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance,
) : UniversalLinkRepository {

    private val tag = "CAMPAIGNS_CORE_1.6.0_LocalRepositoryImpl"

    /**
     * Returns the adapter's deleteAll result, or -1 if anything throws, so a caller can tell a
     * failure apart from a normal result.
     */
    fun deleteUniversalLinkClicks(): Int {
        return try {
            sdkInstance.logger.log {
                "$tag deleteUniversalLinkClicks(): "
            }
            dataAccessor.dbAdapter.deleteAll(
                table = "ULINK_DATA_POINTS"
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deleteUniversalLinkClicks(): "
            }
            -1
        }
    }

    /**
     * Removes the JSON string stored by savePreviousUserIdentifiers; a failure is logged and
     * swallowed, never rethrown.
     */
    fun removePreviousUserIdentifiers(){
        try {
            sdkInstance.logger.log {
                "$tag removePreviousUserIdentifiers(): "
            }
            dataAccessor.sharedPreference.remove(key = "campaigns_core_previous_identifiers")
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag removePreviousUserIdentifiers(): "
            }
        }
    }

    override
    fun clearData(){
        try {
            sdkInstance.logger.log {
                "$tag clearData(): "
            }
            // Each helper catches and logs its own failure, so a failed table delete still lets
            // both preference keys be removed.
            deleteUniversalLinkClicks()
            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag clearData(): "
            }
        }
    }

    /**
     * Removes the Long stored by saveUserIdentifierUpdateTime under the same key; errors are
     * logged only.
     */
    fun removeUserIdentifierUpdateTime(){
        try {
            sdkInstance.logger.log {
                "$tag removeUserIdentifierUpdateTime(): "
            }
            dataAccessor.sharedPreference.remove(key = "campaigns_core_identifiers_update_time")
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag removeUserIdentifierUpdateTime(): "
            }
        }
    }

    override
    fun getSdkIdentifier(): String {
        return DeviceIdProvider.getSdkIdentifier(
            context,
            sdkInstance
        )
    }

    override
    fun getAppIdentifier(): String {
        return DeviceIdProvider.getAppIdentifier(
            context,
            sdkInstance
        )
    }

    /**
     * This method has no catch, unlike its neighbours, so base request failures reach the caller.
     */
    @Throws(SdkException::class, JSONException::class)
    override
    fun getUniversalLinkClickData(): BaseRequest {
        return BaseRequestHelper.buildBaseRequest(context = context, sdkInstance = sdkInstance)
    }

    override
    fun getUniversalLinkClicks(limit: Int): List<UniversalLinkClickMeta> {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log {
                "$tag getUniversalLinkClick(): "
            }
            // Rows come back oldest event_timestamp first and are capped at limit; with limit 2
            // and stored timestamps 30, 10, 20, the list holds the rows for 10 then 20.
            cursor = dataAccessor.dbAdapter.query(
                table = "ULINK_DATA_POINTS",
                queryParams = QueryParams(
                    columnNames = DataPointColumns.all(),
                    whereClause = null,
                    sortBy = "event_timestamp ASC",
                    limit = limit
                )
            )

            // A null cursor or one with zero rows falls to the run block and yields an empty list,
            // as a thrown error does, so an empty table and a failed read look the same to the
            // caller.
            cursor?.takeIf { it.count != 0 }?.let { validCursor ->
                val mapper = UniversalLinkClickMapper()
                buildList<UniversalLinkClickMeta> {
                    // A fresh cursor sits before the first row, so moveToNext alone visits every
                    // row, the first included, without a moveToFirst call.
                    while (validCursor.moveToNext()) {
                        add(mapper.fromCursor(validCursor))
                    }
                }
            } ?: run {
                sdkInstance.logger.log {
                    "$tag getUniversalLinkClick(): cursor is null or empty"
                }
                emptyList()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag getUniversalLinkClick(): "
            }
            emptyList()
        } finally {
            // The cursor is closed on both the success and the error path, after buildList has
            // already read every row into the list.
            cursor?.close()
        }}

    override
    fun deleteUniversalLinkClick(id: Int): Int {
        return try {
            sdkInstance.logger.log {
                "$tag deleteUniversalLinkClick(): "
            }
            // Deletes only the row whose primary key matches, with the id bound as a string
            // argument; returns the adapter result, or -1 on a throw.
            dataAccessor.dbAdapter.delete(
                table = "ULINK_DATA_POINTS",
                where = WhereClause(columns = "_id = ?", args = arrayOf(id.toString()))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deleteUniversalLinkClick(): "
            }
            -1
        }
    }

    override
    fun isUniversalLinkEnabled(): Boolean {
        return DeviceIdProvider.isUniversalLinkEnabled(
            context,
            sdkInstance.instanceMeta.instanceId
        )
    }

    override
    fun addUniversalLinkClick(clickMeta: UniversalLinkClickMeta): Long {
        return try {
            sdkInstance.logger.log {
                "$tag addUniversalLinkClick(): $clickMeta"
            }
            // clickMeta.id is not among the written values; the adapter's insert result is
            // returned, or -1L if it throws.
            dataAccessor.dbAdapter.insert(
                table = "ULINK_DATA_POINTS",
                contentValue = UniversalLinkClickMapper().toContentValues(clickMeta)
            )

        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag addUniversalLinkClick(): "
            }
            -1L
        }
    }

    override
    fun saveUserIdentifierUpdateTime(updateTime: Long) {
        try {
            sdkInstance.logger.log {
                "$tag saveUserIdentifierUpdateTime(): $updateTime"
            }
            // This key is the one that removeUserIdentifierUpdateTime, clearData and
            // clearIdentifiersData remove.
            dataAccessor.sharedPreference.putLong(
                key = "campaigns_core_identifiers_update_time",
                value = updateTime
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag saveUserIdentifierUpdateTime(): "
            }
        }
    }


    override
    fun clearIdentifiersData() {
        try {
            sdkInstance.logger.log {
                "$tag clearIdentifiersData(): "
            }

            // These are the same two preference removals as in clearData but without the table
            // delete, so stored click rows are kept.
            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag clearIdentifiersData(): "
            }
        }
    }

    override
    fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMeta): Int {
        return try {
            sdkInstance.logger.log {
                "$tag updateUniversalLinkClick(): "
            }
            // All four mapped columns are overwritten, so clickMeta must carry the current values
            // of any fields that are not meant to change; clickMeta.id only selects the row.
            dataAccessor.dbAdapter.update(
                table = "ULINK_DATA_POINTS",
                values = UniversalLinkClickMapper().toContentValues(clickMeta),
                where = WhereClause("_id = ?", arrayOf(clickMeta.id.toString()))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag updateUniversalLinkClick(): "
            }
            -1
        }
    }

    override
    fun savePreviousUserIdentifiers(identifiers: Map<String, String>) {
        try {
            sdkInstance.logger.log {
                "$tag savePreviousUserIdentifiers(): $identifiers"
            }
            val json = JsonProvider.json()
            // Encodes the map as a JSON object of string to string, for example {"a":"1"}; an
            // empty map becomes {}. The string replaces any earlier value under this key.
            val asString = json.encodeToString(
                serializer = MapSerializer(String.serializer(), String.serializer()),
                value = identifiers
            )
            dataAccessor.sharedPreference.putString(
                key = "campaigns_core_previous_identifiers",
                value = asString
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag savePreviousUserIdentifiers(): "
            }
        }
    }
}
