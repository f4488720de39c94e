/*
 * Holds serializable in-app settings: a list of opt-out activity names and a new-activity display
 * flag. Construction merges that list with built-in defaults into a transient set, which is
 * rebuilt on each decode rather than stored.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * In-App Configuration
 */
@Serializable
@SerialName("com.moengage.core.config.InAppConfig")
data class InAppConfig(
    internal val optOutActivities: List<String> = DefaultCollections.defaultActivities(),
    val isShowInAppInNewActivityEnabled: Boolean = false
) {

    // Configured opt-out activities together with the built-in defaults.
    @Transient
    internal val optOutSet: MutableSet<String> = mutableSetOf<String>().apply {
        // Duplicates between the list and the defaults collapse to one entry.
        addAll(optOutActivities)
        // Added even when a custom list replaces the defaults.
        addAll(DefaultOptOutActivities.defaults())
    }

    internal companion object {
        internal fun createDefault(): InAppConfig {
            return InAppConfig()
        }
    }
}
