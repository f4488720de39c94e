/*
 * Declares geo sync's storage: request base and query parameters, last sync time, saved geo
 * identifiers, an enabled flag and the device id.
 */
package app.geo

import app.identity.BaseRequest
import geofence.GeoIdentifier
import util.JsonDataBuilder

/**
 * What geo sync keeps for an instance.
 */
internal interface GeoSyncRepository {
    fun fetchBaseRequest(): BaseRequest
    fun fetchQueryParams(): JsonDataBuilder
    fun getLastGeoSyncTime(): Long
    fun setLastGeoSyncTime(time: Long)
    fun getGeoIdentifiers(): List<GeoIdentifier>
    fun saveGeoIdentifiers(identifiers: List<GeoIdentifier>)
    fun clearGeoIdentifiers()
    fun setGeoSyncEnabled(enabled: Boolean)
    fun isGeoSyncEnabled(): Boolean
    fun getDeviceId(): String
}
