package app.core

import android.content.Context
import app.logger.RemoteLogHandler
import app.model.logging.DebuggerSettings
import cache.InstanceCache
import model.SdkInstance

/**
 * Whether the SDK is enabled for an instance.
 */
data class SdkStatus(val isEnabled: Boolean = true)

/**
 * An instance's core state.
 */
class CoreRepository {
    @Volatile
    var config: SdkStatus = SdkStatus()
}

/**
 * An instance's stored settings, in its own preferences.
 */
class SettingsRepository(context: Context, sdkInstance: SdkInstance) {
    private val preferences = context.getSharedPreferences(
        "sdk_settings_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE
    )

    fun storeDebuggerSettings(settings: DebuggerSettings) {
        preferences.edit()
            .putInt("debugger_log_level", settings.logLevel)
            .putBoolean("debugger_enabled", settings.isEnabled)
            .putLong("debugger_expiry_time", settings.expiryTime)
            .apply()
    }

    /**
     * Settings never stored read as disabled.
     */
    fun getDebuggerSettings() = DebuggerSettings(
        preferences.getInt("debugger_log_level", 0),
        preferences.getBoolean("debugger_enabled", false),
        preferences.getLong("debugger_expiry_time", -1L)
    )

    fun clearDebuggerSettings() {
        preferences.edit().remove("debugger_log_level").remove("debugger_enabled").remove("debugger_expiry_time").apply()
    }
}

/**
 * Hands out each instance's repositories and remote log handler.
 */
object StorageFactory {
    private val repositories = InstanceCache<CoreRepository>()
    private val remoteLogHandlers = InstanceCache<RemoteLogHandler>()

    fun storageFor(sdkInstance: SdkInstance): CoreRepository =
        repositories.getOrCreate(sdkInstance.instanceMeta.instanceId) { CoreRepository() }

    fun getRepository(context: Context, sdkInstance: SdkInstance) = SettingsRepository(context, sdkInstance)

    fun getRemoteLogHandler(context: Context, sdkInstance: SdkInstance): RemoteLogHandler =
        remoteLogHandlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { RemoteLogHandler(sdkInstance) }
}
