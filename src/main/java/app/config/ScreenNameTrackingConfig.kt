/*
 * Serializable settings for screen name tracking: a package filtering switch plus a set of
 * whitelisted package names.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.ScreenNameTrackingConfig")
data class ScreenNameTrackingConfig(
    val isPackageFilteringEnabled: Boolean,
    val whitelistedPackages: Set<String>
) {

    companion object {
        /**
         * Filtering starts off by default.
         */
        fun defaultConfig() = ScreenNameTrackingConfig(false, defaultWhitelistedPackages())
    }
}
