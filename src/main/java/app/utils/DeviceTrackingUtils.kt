/*
 * Reads and writes the device-id tracking flag as JSON.
 */
package app.utils

import org.json.JSONObject

/**
 * The device-identifier tracking preference, kept as JSON.
 */
internal object DeviceTrackingUtils {
    private const val KEY = "isDeviceIdTrackingEnabled"

    /**
     * A missing or unconvertible value reads as disabled.
     */
    fun isDeviceIdTrackingEnabled(preference: JSONObject): Boolean = preference.optBoolean(KEY, false)

    fun trackingPreferenceJson(enabled: Boolean): JSONObject = JSONObject().put(KEY, enabled)
}
