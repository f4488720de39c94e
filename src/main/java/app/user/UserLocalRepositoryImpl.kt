/*
 * Stores and reads the current user's local identity data for one SDK instance. Identifier maps
 * are kept as JSON in preferences, and user attributes are rows in the ATTRIBUTE_CACHE table keyed
 * by name and attribute level. Partner ids, registration state and debugger settings are also kept
 * in preferences. The app UUID is held in both core key-value storage and preferences, with
 * getAppUuid reconciling the two and generateAppUuid writing both. The unique id is likewise held
 * twice, as a PROJECT-level attribute and as a preference, and getUserUniqueId reads the attribute
 * first.
 */
package app.user

import android.content.Context
import android.database.Cursor
import mapper.AttributeMapper
import database.DbAdapter
import schema.AttributeCacheColumns
import model.DataType
import model.SdkInstance
import model.StorageEntry
import utils.Clock
import utils.StorageProvider
import integration.SegmentType
import attribute.AttributeLevel
import app.storage.DataAccessor
import app.model.logging.DebuggerSettings
import storage.QueryParams
import storage.WhereClause
import attribute.UserAttribute
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

internal class UserLocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : UserRepository {

    private val logTag = "Core_UserLocalRepositoryImpl"

    /**
     * Converts between UserAttribute and database content values and cursor rows, and is used by
     * every attribute read and write below.
     */
    private val attributeMapper = AttributeMapper(context, sdkInstance)

    private val localDataStore: DbAdapter = dataAccessor.dbAdapter

    /**
     * Guards only getAppUuid, so two threads using this instance cannot both find no id and each
     * generate a different one.
     */
    private val lock: Any = Any()

    /**
     * A null or blank preference reads as null, while stored text that is not a JSON string map
     * makes decodeFromString throw, uncaught here.
     */
    override fun getPreviousUserIdentifiers(): Map<String, String>? {
        val cachedData = dataAccessor.sharedPreference.getString("core_previous_user_identifiers", null)
        if (cachedData.isNullOrBlank()) {
            return null
        }
        return Json.decodeFromString<Map<String, String>>(cachedData)
    }

    override fun setPreviousUserIdentifiers(identity: Map<String, String>) {
        dataAccessor.sharedPreference.putString("core_previous_user_identifiers", Json.encodeToString(identity))
    }

    override fun clearPreviousUserIdentifiers() {
        dataAccessor.sharedPreference.remove("core_previous_user_identifiers")
    }

    /**
     * Falls back to the preference when the cache row is missing or has a null value, or when the
     * query fails, because getAttribute returns null on any error.
     */
    override fun getUserUniqueId(): String? {
        val uniqueId = getAttribute("USER_ATTRIBUTE_UNIQUE_ID", AttributeLevel.PROJECT)?.value
        if (uniqueId != null) {
            return uniqueId
        }
        return dataAccessor.sharedPreference.getString("user_attribute_unique_id", null)
    }

    override fun setUserUniqueId(uniqueId: String) {
        storeUserAttribute(
            UserAttribute(
                "USER_ATTRIBUTE_UNIQUE_ID",
                uniqueId,
                Clock.currentMillis(),
                DataType.STRING.toString(),
                AttributeLevel.PROJECT
            )
        )
    }

    /**
     * Copies the attribute's value into the preference that getUserUniqueId falls back to, then
     * writes the cache row.
     */
    override fun storeUserAttribute(attribute: UserAttribute) {
        dataAccessor.sharedPreference.putString("user_attribute_unique_id", attribute.value)
        addOrUpdateAttribute(attribute)
    }

    /**
     * Upserts by checking for a row with the same name and level, then updating that row or
     * inserting a new one. Any failure is logged and dropped, so callers get no signal that the
     * write failed.
     */
    override fun addOrUpdateAttribute(attribute: UserAttribute) {
        try {
            sdkInstance.logger.log { "$logTag addOrUpdateAttribute() : Attribute: $attribute" }
            // A failed lookup reports false, so that case goes to the insert branch.
            if (isAttributePresentInCache(attribute.name, attribute.level)) {
                sdkInstance.logger.log { "$logTag addOrUpdateAttribute() : Updating attribute" }
                localDataStore.update(
                    "ATTRIBUTE_CACHE",
                    attributeMapper.toContentValues(attribute),
                    WhereClause(
                        "name = ? AND attribute_level = ?",
                        arrayOf(attribute.name, attribute.level.name)
                    )
                )
            } else {
                sdkInstance.logger.log { "$logTag addOrUpdateAttribute() : Adding attribute" }
                localDataStore.insert(
                    "ATTRIBUTE_CACHE",
                    attributeMapper.toContentValues(attribute)
                )
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag addOrUpdateAttribute() : " }
        }
    }

    /**
     * Returns the first row that matches both name and level, or null when none matches or the
     * query throws.
     */
    override fun getAttribute(attributeName: String, attributeLevel: AttributeLevel): UserAttribute? {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$logTag getAttributeByName() : Attribute name: $attributeName" }
            cursor = localDataStore.query(
                "ATTRIBUTE_CACHE",
                QueryParams(
                    AttributeCacheColumns.columns(),
                    WhereClause(
                        "name = ? AND attribute_level = ?",
                        arrayOf(attributeName, attributeLevel.name)
                    )
                )
            )
            if (cursor != null && cursor.moveToFirst()) {
                return attributeMapper.toAttribute(cursor)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag getAttributeByName() : " }
        } finally {
            // Runs on every path, including the early return above, so the cursor is closed each
            // time.
            cursor?.close()
        }
        return null
    }

    override fun setUserIdentifiers(identity: Map<String, String>) {
        dataAccessor.sharedPreference.putString("core_user_identifiers", Json.encodeToString(identity))
    }

    /**
     * Uses the same decoding rules as getPreviousUserIdentifiers, applied to the current
     * identifiers key.
     */
    override fun getUserIdentifiers(): Map<String, String>? {
        val cachedData = dataAccessor.sharedPreference.getString("core_user_identifiers", null)
        if (cachedData.isNullOrBlank()) {
            return null
        }
        return Json.decodeFromString<Map<String, String>>(cachedData)
    }

    // Prefers the id stored in the database, then the one in preferences, otherwise generates a new one.
    override fun getAppUuid(): String {
        synchronized(lock) {
            val uid = dataAccessor.sharedPreference.getString("APP_UUID", null)
            val dbUid = StorageProvider.getCoreStorage(sdkInstance, context).get("APP_UUID")?.value
            // A non-blank database value wins and is copied into the preference. For example,
            // preference "abc" with no database entry returns "abc" without writing it to the
            // database.
            return if (uid == null && dbUid == null) {
                sdkInstance.logger.log { "$logTag getCurrentUserId() : Generating new unique-id" }
                generateAppUuid()
            } else if (!dbUid.isNullOrBlank()) {
                sdkInstance.logger.log { "$logTag getCurrentUserId() : unique-id present in DB" }
                dataAccessor.sharedPreference.putString("APP_UUID", dbUid)
                dbUid
            } else if (!uid.isNullOrBlank()) {
                sdkInstance.logger.log { "$logTag getCurrentUserId() : reading unique id from shared preference." }
                uid
            } else {
                // Reached when a value exists but is blank in both stores, such as an empty
                // preference string with no database entry.
                sdkInstance.logger.log { "$logTag getCurrentUserId() : generating unique id from fallback, something went wrong." }
                generateAppUuid()
            }
        }
    }

    /**
     * Each SegmentType reads its own preference key, giving null when that partner's id was never
     * stored.
     */
    override fun getPartnerId(partner: SegmentType): String? {
        return when (partner) {
            SegmentType.SEGMENT -> dataAccessor.sharedPreference.getString("segment_anonymous_id", null)
            SegmentType.M_PARTICLE -> dataAccessor.sharedPreference.getString("core_partner_integration_unique_id", null)
        }
    }

    /**
     * Runs the same query as getAttribute but only checks that at least one row exists, and errors
     * read as absent.
     */
    fun isAttributePresentInCache(attributeName: String, attributeLevel: AttributeLevel): Boolean {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log { "$logTag isAttributePresentInCache() : Checking if Attribute is present in cache: $attributeName" }
            cursor = localDataStore.query(
                "ATTRIBUTE_CACHE",
                QueryParams(
                    AttributeCacheColumns.columns(),
                    WhereClause(
                        "name = ? AND attribute_level = ?",
                        arrayOf(attributeName, attributeLevel.name)
                    )
                )
            )
            cursor != null && cursor.moveToFirst()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag isAttributePresentInCache() : " }
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * A state that was never stored reads as not registered.
     */
    override fun isUserRegistered(): Boolean {
        return dataAccessor.sharedPreference.getBoolean("user_registration_state", false)
    }

    /**
     * Clears preferences only. The database APP_UUID and the attribute cache remain, so a later
     * getAppUuid restores the database id into preferences and getUserUniqueId can still return
     * the cached attribute.
     */
    fun clearUserConfigurationOnLogout() {
        sdkInstance.logger.log { "$logTag removeUserConfigurationOnLogout() : " }
        dataAccessor.sharedPreference.run {
            remove("user_attribute_unique_id")
            remove("segment_anonymous_id")
            remove("APP_UUID")
            remove("core_partner_integration_unique_id")
            remove("core_user_identifiers")
        }
    }

    /**
     * Wraps getUserUniqueId so that a preference read which throws yields null instead of
     * propagating.
     */
    override fun getUserUniqueIdSafe(): String? {
        return try {
            getUserUniqueId()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag getUserUniqueId() : " }
            null
        }
    }

    /**
     * Writes core storage before preferences, so the next getAppUuid finds this id through its
     * database-first branch.
     */
    fun generateAppUuid(): String {
        val uid = UUID.randomUUID().toString()
        StorageProvider.getCoreStorage(sdkInstance, context).saveKeyValue(StorageEntry("APP_UUID", uid))
        dataAccessor.sharedPreference.putString("APP_UUID", uid)
        return uid
    }

    /**
     * Makes three independent writes, which getDebuggerSettings reads back together.
     */
    fun storeDebuggerSettings(settings: DebuggerSettings) {
        dataAccessor.sharedPreference.putInt("debugger_log_level", settings.logLevel)
        dataAccessor.sharedPreference.putBoolean("debugger_enabled", settings.isEnabled)
        dataAccessor.sharedPreference.putLong("debugger_expiry_time", settings.expiryTime)
    }

    /**
     * Settings never stored read as disabled.
     */
    fun getDebuggerSettings() = DebuggerSettings(
        dataAccessor.sharedPreference.getInt("debugger_log_level", 0),
        dataAccessor.sharedPreference.getBoolean("debugger_enabled", false),
        dataAccessor.sharedPreference.getLong("debugger_expiry_time", -1L)
    )

    /**
     * Afterwards getDebuggerSettings returns the defaults: level 0, disabled and expiry -1.
     */
    fun clearDebuggerSettings() {
        listOf("debugger_log_level", "debugger_enabled", "debugger_expiry_time").forEach { dataAccessor.sharedPreference.remove(it) }
    }
}
