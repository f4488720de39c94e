/*
 * Serializable settings holder whose single flag controls background sync.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.RttConfig")
data class RttConfig(val isBackgroundSyncEnabled: Boolean) {

    companion object {
        /**
         * Defaults to background sync enabled.
         */
        fun defaultConfig() = RttConfig(true)
    }
}
