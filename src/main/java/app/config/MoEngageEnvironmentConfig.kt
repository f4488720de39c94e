/*
 * Wraps one serializable Environment value; unlike the other configs it has no constructor
 * default, so the internal factory is what supplies Environment.DEFAULT.
 */
package app.config

import app.environment.Environment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.MoEngageEnvironmentConfig")
data class MoEngageEnvironmentConfig(val environment: Environment) {

    internal companion object {
        internal fun createDefault(): MoEngageEnvironmentConfig {
            return MoEngageEnvironmentConfig(Environment.DEFAULT)
        }
    }
}
