package repository

import android.content.Context
import app.model.logging.DebuggerSettings
import core.storage.StorageFactory
import inapp.InAppModule
import inapp.entity.TestInAppEventEntity
import kotlinx.serialization.json.jsonPrimitive
import model.SdkInstance
import utils.Clock
import java.time.Instant

/**
 * The debugger screen's data: the instance's stored debugger settings (those RemoteLogManager reads),
 * its session id, and the test in-app events logged in the window.
 */
internal class DebuggerRepository(private val context: Context, private val sdkInstance: SdkInstance) {

    private val settingsStore get() = StorageFactory.getRepository(context, sdkInstance)

    private val preferences get() = StorageFactory.getInstanceComponents(context, sdkInstance).getPreferences()

    fun getSettings(): DebuggerSettings = settingsStore.getDebuggerSettings()

    fun saveSettings(settings: DebuggerSettings) = settingsStore.storeDebuggerSettings(settings)

    fun deleteSettings() {
        settingsStore.clearDebuggerSettings()
        preferences.remove(KEY_SESSION_ID)
    }

    fun setSessionId(sessionId: String) = preferences.putString(KEY_SESSION_ID, sessionId)

    /**
     * Time left in the window, in milliseconds; 0 once it has ended or when none is stored.
     */
    fun getRemainingTime(): Long {
        val settings = getSettings()
        return if (settings.isEnabled) (settings.expiryTime - Clock.currentMillis()).coerceAtLeast(0) else 0
    }

    /**
     * The events the running test in-app session has logged and not yet sent.
     */
    fun getLoggedEvents(): List<TestInAppEventEntity> {
        val cache = InAppModule.getCache(sdkInstance)
        return cache.testEvents.toList().mapIndexed { index, event ->
            TestInAppEventEntity(
                index + 1L,
                event.attributes["campaign_id"]?.jsonPrimitive?.content ?: cache.sessionData?.campaignData?.campaignId ?: "",
                event.time.toLongOrNull() ?: Instant.parse(event.time).toEpochMilli(),
                "${event.name} ${event.attributes}"
            )
        }
    }

    fun clearLogs() = InAppModule.getCache(sdkInstance).clearTestEvents()

    fun deleteLogs() = clearLogs()

    private companion object {
        const val KEY_SESSION_ID = "debugger_session_id"
    }
}
