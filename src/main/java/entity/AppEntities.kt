package entity

/**
 * Whether the app was newly installed or updated.
 */
enum class AppStatus { INSTALL, UPDATE }

enum class Gender { MALE, FEMALE, OTHER }

/**
 * A location; kept as "latitude,longitude".
 */
data class GeoLocation(val latitude: Double, val longitude: Double) {
    override fun toString() = "$latitude,$longitude"
}
