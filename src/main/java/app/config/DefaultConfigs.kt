package app.config

/**
 * Activities in which in-apps are not shown unless the app names some.
 */
internal object DefaultCollections {
    fun defaultActivities(): List<String> = emptyList()
}

/**
 * Activities in which in-apps are never shown, whatever the app configures.
 */
internal object DefaultOptOutActivities {
    fun defaults(): Set<String> = emptySet()
}

/**
 * Packages whose screens are tracked when package filtering is on.
 */
internal fun defaultWhitelistedPackages(): Set<String> = emptySet()
