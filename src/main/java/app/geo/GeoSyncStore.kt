/*
 * Keeps the geo sync state of one SDK instance. The last sync time and the enabled flag are stored
 * in plain preferences under fixed keys. All geo identifiers are stored together as a single JSON
 * object string under "geo_list" in preference storage: saveGeoIdentifiers writes that string,
 * getGeoIdentifiers parses it back, and clearGeoIdentifiers deletes it. Request data and the
 * device id come from helpers that use the held context and instance.
 */
package app.geo

import app.identity.BaseRequest
import geofence.GeoIdentifier
import core.DeviceIdProvider
import android.content.Context
import org.json.JSONObject
import model.SdkInstance
import util.BaseRequestHelper
import util.JsonDataBuilder
import app.storage.DataAccessor

/**
 * This class provides implementation for GeoSyncRepository
 */
internal class GeoSyncStore(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : GeoSyncRepository {
    override fun fetchBaseRequest(): BaseRequest {
        return BaseRequestHelper.buildBaseRequest(context, sdkInstance)
    }

    override fun fetchQueryParams(): JsonDataBuilder {
        return BaseRequestHelper.buildQueryParams(context, sdkInstance)
    }

    override fun getLastGeoSyncTime(): Long {
        // Returns 0 until setLastGeoSyncTime has stored a value.
        return dataAccessor.getPreferences()
            .getLong("last_geo_sync_time", 0L)
    }

    override fun getGeoIdentifiers(): List<GeoIdentifier> {
        // With no stored entry, such as after clearGeoIdentifiers, this returns an empty list
        // instead of parsing.
        val storedValue =
            dataAccessor.getPreferenceStorage().get("geo_list") ?: return emptyList()
        val jsonString = storedValue.getValue()
        val geoObject = JSONObject(jsonString)
        val list = ArrayList<GeoIdentifier>()
        // Reads the key iterator once per entry; the result is not used.
        for (i in 0 until geoObject.length()) {
            geoObject.keys()
        }
        // Each JSON key becomes an identifier's key and its string value becomes the identifier's
        // value.
        for (identifier in geoObject.keys()) {
            val value = geoObject.getString(identifier)
            list.add(GeoIdentifier(identifier, value))
        }
        return list
    }

    override fun setGeoSyncEnabled(enabled: Boolean) {
        dataAccessor.getPreferences()
            .putBoolean("is_geo_sync_enabled", enabled)
    }

    override fun isGeoSyncEnabled(): Boolean {
        // Defaults to false, so sync stays off until setGeoSyncEnabled(true) is called.
        return dataAccessor.getPreferences()
            .getBoolean("is_geo_sync_enabled", false)
    }

    override fun getDeviceId(): String {
        return DeviceIdProvider.getIdentifiers(context, sdkInstance).getDeviceId()
    }

    override fun setLastGeoSyncTime(time: Long) {
        dataAccessor.getPreferences().putLong("last_geo_sync_time", time)
    }

    override fun saveGeoIdentifiers(identifiers: List<GeoIdentifier>) {
        val jsonObj = JSONObject()
        for (identifier in identifiers) {
            // JSONObject.put replaces an existing key, so if two identifiers share key "a", only
            // the later value is saved.
            jsonObj.put(identifier.getKey(), identifier.getValue())
        }
        dataAccessor.getPreferenceStorage().put(
            "geo_list",
            jsonObj.toString()
        )
    }

    override fun clearGeoIdentifiers() {
        dataAccessor.getPreferenceStorage().delete("geo_list")
    }
}
