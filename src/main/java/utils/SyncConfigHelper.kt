package utils

import model.SdkInstance

/**
 * How the instances' data syncs when the app closes, from their remote configs: at once when any
 * instance asks so, and with the shortest interval any of them gives.
 */
object SyncConfigHelper {
    fun shouldSyncInstantlyOnAppClose(instances: Map<String, SdkInstance>): Boolean =
        instances.values.any { it.remoteConfig.syncConfig.isInstantAppCloseSyncEnabled }

    fun getAppBackgroundSyncInterval(instances: Map<String, SdkInstance>): Long =
        instances.values.minOfOrNull { it.remoteConfig.syncConfig.appCloseSyncInterval } ?: 0L

    fun isPeriodicSyncEnabled(instances: Map<String, SdkInstance>): Boolean =
        instances.values.any { it.remoteConfig.syncConfig.isPeriodicSyncEnabled }

    fun getPeriodicSyncInterval(instances: Map<String, SdkInstance>, syncType: String): Long =
        instances.values.filter { it.remoteConfig.syncConfig.isPeriodicSyncEnabled }
            .minOfOrNull { it.remoteConfig.syncConfig.periodicSyncInterval } ?: 0L
}
