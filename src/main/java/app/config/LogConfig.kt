/*
 * Holds serializable log settings: a numeric level and a release-build switch, whose constructor
 * defaults match the values the internal factory passes.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.LogConfig")
data class LogConfig(
    val level: Int = 3,
    val isEnabledForReleaseBuild: Boolean = false
) {

    internal companion object {

        internal fun createDefault(): LogConfig {
            return LogConfig(level = 3, isEnabledForReleaseBuild = false)
        }
    }
}
