package geofence

/**
 * A geo identifier: a key and its value.
 */
class GeoIdentifier(private val key: String, private val value: String) {
    fun getKey(): String = key

    fun getValue(): String = value
}
