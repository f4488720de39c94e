/*
 * Serializable holder for a single registration flag; createDefault returns a config with
 * registration turned off.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.UserRegistrationConfig")
data class UserRegistrationConfig(
    val isRegistrationEnabled: Boolean
) {

    companion object {
        fun createDefault(): UserRegistrationConfig {
            return UserRegistrationConfig(false)
        }
    }
}
