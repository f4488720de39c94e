/*
 * Holds a serializable custom base-domain setting, with an internal factory that builds the
 * default instance from an empty string.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.DomainConfig")
data class DomainConfig(val customBaseDomain: String) {

    internal companion object {
        internal fun createDefault(): DomainConfig {
            return DomainConfig(customBaseDomain = "")
        }
    }
}
