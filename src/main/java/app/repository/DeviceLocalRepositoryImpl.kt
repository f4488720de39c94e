/*
 * Stores and reads device-level SDK state (app version, gaid, isLat, install, registration and
 * verification flags, tracking choices, feature status, push tokens and a generated unique id) as
 * key/value pairs in the preferences from dataAccessor. It also writes inbox entities as rows of
 * the MESSAGES table. Each getter reads the literal key its setter writes and returns a default
 * when the key is absent, so those key strings must stay matched. Feature status and the
 * device-identifier tracking preference are stored as JSON text and parsed back on read.
 */
package app.repository

import android.content.Context
import app.campaign.CampaignRepository
import app.entity.InboxEntity
import app.mapper.InboxMapper
import app.model.DataTrackingOptOut
import app.model.FeatureStatus
import app.model.PushTokens
import model.SdkInstance
import app.model.TrackingStatus
import app.state.CampaignRepositoryProvider
import app.storage.DataAccessor
import app.utils.DeviceTrackingUtils
import app.utils.JsonUtils
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

internal class DeviceLocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : DeviceLocalRepository {
    private val tag = "Core_DeviceLocalRepositoryImpl"
    /**
     * Built once from the same context and sdkInstance; insertInboxEntity uses it to turn an
     * InboxEntity into the column values of a MESSAGES row.
     */
    private val inboxMapper = InboxMapper(context, sdkInstance)
    private val database = dataAccessor.getDbAdapter()
    /**
     * Private monitor shared by getPushTokens and storeToken, so reading both tokens never
     * interleaves with a token write on this instance; getDeviceUniqueId locks on the repository
     * itself instead.
     */
    private val lock = Object()

    override fun setAppVersion(appVersion: Int) {
        with(dataAccessor.getPreferences()) { putInt("appVersion", appVersion) }
    }

    override fun setGaid(gaid: String) {
        with(dataAccessor.getPreferences()) { putString("PREF_KEY_MOE_GAID", gaid) }
    }

    override fun setInstalled(installed: Boolean) {
        with(dataAccessor.getPreferences()) { putBoolean("pref_installed", installed) }
    }

    override fun getAppVersion(): Int {
        return with(dataAccessor.getPreferences()) {
            getInt("appVersion", 0)
        }
    }

    override fun setFeatureStatus(status: FeatureStatus) {
        with(dataAccessor.getPreferences()) {
            // Encodes with the shared Json instance that getFeatureStatus also decodes with; the
            // cast expects the encoded value to be a JSON object and throws ClassCastException
            // otherwise.
            val statusJson = (JsonUtils.getJsonInstance()
                .encodeToJsonElement(FeatureStatus.serializer(), status) as JsonObject).toString()
            putString("feature_status", statusJson)
        }
    }

    override fun setLatestIsLat(isLat: Int) {
        with(dataAccessor.getPreferences()) {
            putInt("PREF_KEY_MOE_ISLAT", isLat)
        }
    }

    override fun setHasRegisteredForVerification(hasRegistered: Boolean) {
        with(dataAccessor.getPreferences()) {
            putBoolean("has_registered_for_verification", hasRegistered)
        }
    }

    override fun isDeviceRegistered(): Boolean {
        return with(dataAccessor.getPreferences()) {
            getBoolean(
                "is_device_registered", false
            )
        }
    }

    override fun insertInboxEntity(inboxEntity: InboxEntity): Long {
        val contentValues = inboxMapper.inboxContentValues(inboxEntity)
        // Returns whatever the database adapter's insert reports for the new row.
        return database.insert("MESSAGES", contentValues)
    }

    override fun getVerificationRegistrationTime(): Long {
        return with(dataAccessor.getPreferences()) {
            getLong("verfication_registration_time", 0)
        }
    }

    override fun getTrackingStatus(): TrackingStatus {
        with(dataAccessor.getPreferences()) {
            // Holds the JSON text written by setDeviceIdentifierTrackingPreference; missing or
            // empty counts as disabled, while non-empty text that is not valid JSON makes the
            // JSONObject constructor throw.
            val trackingPreference = getString("device_identifier_tracking_preference", null)
            val deviceIdTracking =
                if (!trackingPreference.isNullOrEmpty()) {
                    DeviceTrackingUtils.isDeviceIdTrackingEnabled(JSONObject(trackingPreference))
                } else {
                    false
                }
            val gaidTracking = getBoolean("is_gaid_tracking_enabled", false)
            return TrackingStatus(deviceIdTracking, gaidTracking)
        }
    }

    override fun setGaidTrackingEnabled(enabled: Boolean) {
        with(dataAccessor.getPreferences()) { putBoolean("is_gaid_tracking_enabled", enabled) }
    }

    override fun getPushTokens(): PushTokens {
        with(dataAccessor.getPreferences()) {
            synchronized(lock) {
                return PushTokens(
                    getString("registration_id", "") ?: "",
                    getString("mi_push_token", "") ?: ""
                )
            }
        }
    }

    /**
     * Any key is accepted, but getPushTokens only reads registration_id and mi_push_token, so a
     * token stored under another key never shows up in PushTokens.
     */
    override fun storeToken(key: String, token: String) {
        synchronized(lock) {
            with(dataAccessor.getPreferences()) {
                putString(key, token)
            }
        }
    }

    override fun hasRegisteredForVerification(): Boolean {
        return with(dataAccessor.getPreferences()) {
            getBoolean("has_registered_for_verification", false)
        }
    }

    override fun getDeviceUniqueId(): String {
        val sdkPreference = dataAccessor.getPreferences()
        val uniqueId = sdkPreference.getString("core_device_unique_id", null)
        if (uniqueId != null) return uniqueId
        // Double-checked creation: the unlocked read serves the usual case, and the second read
        // inside the lock stops two first callers on this instance from each storing a different
        // UUID.
        synchronized(this) {
            var retrieveUniqueId = sdkPreference.getString("core_device_unique_id", null)
            if (retrieveUniqueId == null) {
                retrieveUniqueId = UUID.randomUUID().toString()
                sdkPreference.putString("core_device_unique_id", retrieveUniqueId)
            }
            return retrieveUniqueId
        }
    }

    override fun isInstalled(): Boolean {
        return with(dataAccessor.getPreferences()) {
            getBoolean("pref_installed", false)
        }
    }

    override fun setDeviceIdentifierTrackingPreference(enabled: Boolean) {
        with(dataAccessor.getPreferences()) {
            val json = DeviceTrackingUtils.trackingPreferenceJson(enabled).toString()
            putString("device_identifier_tracking_preference", json)
        }
    }

    override fun getCampaignRepository(sdkInstance: SdkInstance): CampaignRepository {
        // Uses the sdkInstance passed in, not the one given to the constructor.
        return CampaignRepositoryProvider.getCampaignRepository(context, sdkInstance)
    }

    override fun getGaid(): String {
        return dataAccessor.getPreferences().getString("PREF_KEY_MOE_GAID", "") ?: ""
    }

    override fun getFeatureStatus(): FeatureStatus {
        return with(dataAccessor.getPreferences()) {
            // An absent key yields FeatureStatus(true); a stored string that cannot be decoded
            // makes decodeFromString throw instead of falling back.
            getString("feature_status", null)?.let { statusString ->
                JsonUtils.getJsonInstance().decodeFromString(FeatureStatus.serializer(), statusString)
            } ?: FeatureStatus(true) // Default value
        }
    }

    override fun setDeviceRegistered(registered: Boolean) {
        with(dataAccessor.getPreferences()) {
            putBoolean("is_device_registered", registered)
        }
    }

    override fun getDataTrackingOptOut(): DataTrackingOptOut {
        with(dataAccessor.getPreferences()) {
            val isOptedOut: Boolean = getBoolean("data_tracking_opt_out", false)
            return DataTrackingOptOut(isOptedOut)
        }
    }

    override fun getPushService(): String {
        // Defaults to "FCM" both when the key is missing and when getString yields null.
        return dataAccessor.getPreferences()
            .getString("push_service", "FCM") ?: "FCM"
    }

    override fun getIsLat(): Int {
        return with(dataAccessor.getPreferences()) { getInt("PREF_KEY_MOE_ISLAT", 0) }
    }
}
