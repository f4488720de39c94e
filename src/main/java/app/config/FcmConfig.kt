/*
 * Holds a serializable registration flag with no constructor default, so callers must choose a
 * value; the internal factory's default turns registration on.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.FcmConfig")
data class FcmConfig(
    val isRegistrationEnabled: Boolean
) {
    internal companion object {
        internal fun createDefault(): FcmConfig {
            return FcmConfig(isRegistrationEnabled = true)
        }
    }
}
