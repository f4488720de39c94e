package app.model.config

/**
 * Settings an instance receives from the backend; each starts at its default, remote logging
 * off.
 */
data class RemoteConfig(
    val logConfig: RemoteLogConfig = RemoteLogConfig(0, false),
    val moduleConfig: ModuleConfig = ModuleConfig(),
    val inAppConfig: RemoteInAppConfig = RemoteInAppConfig(),
    val moduleStatus: ModuleStatus = ModuleStatus(),
    val syncConfig: DataSyncConfig = DataSyncConfig()
)

/**
 * When stored data is sent as the app closes: at once, or after [appCloseSyncInterval] seconds;
 * and whether a periodic sync runs, every [periodicSyncInterval] seconds.
 */
data class DataSyncConfig(
    val isInstantAppCloseSyncEnabled: Boolean = true,
    val appCloseSyncInterval: Long = 0,
    val isPeriodicSyncEnabled: Boolean = false,
    val periodicSyncInterval: Long = 3600
)

/**
 * The in-app module's switches: the module itself, and the delivery stats it logs.
 */
data class RemoteInAppConfig(val isEnabled: Boolean = true, val isStatsEnabled: Boolean = true)

data class ModuleStatus(val isInAppEnabled: Boolean = true)

data class ModuleConfig(val featureSetting: FeatureSetting = FeatureSetting())

/**
 * A feature's switch: [isForced] runs it whatever the app's state.
 */
data class FeatureSetting(val isEnabled: Boolean = true, val isForced: Boolean = false)
