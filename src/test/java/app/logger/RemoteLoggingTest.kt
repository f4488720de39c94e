/*
 * Drives remote logging end to end against the in-process Backend. Debugger settings, taken from
 * the repository or from a remote config, decide through RemoteLogManager.setupLogger whether
 * lines are kept for upload. Moving the app to the background flushes the kept lines to the
 * v1/sdkLogs path. Each test stores settings, calls setupLogger, logs at several levels and then
 * reads back the messages the backend received.
 */
package app.logger

import app.config.DomainConfig
import app.core.InstanceRegistry
import core.storage.StorageFactory
import app.lifecycle.LifecycleManager
import app.model.config.RemoteConfig
import app.model.config.RemoteLogConfig
import app.model.logging.DebuggerSettings
import app.model.logging.RemoteLogSource
import backend.Backend
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteLoggingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Points the default instance's domain at the server that Backend.start brings up, so the
     * instance's requests reach it; Backend.reset then clears what earlier tests left there.
     */
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply {
        initConfig.domain = DomainConfig(Backend.start())
        Backend.reset()
    }

    /** The messages of the log lines the backend received, after a background flush. */
    private fun flushedMessages(): List<String> {
        Backend.received.clear()
        // Going to the background starts the upload. The loop waits up to five seconds, checking
        // every 20 ms, since the request may arrive after onAppBackground returns.
        LifecycleManager.onAppBackground(context)
        val deadline = System.currentTimeMillis() + 5000
        while (Backend.received.none { it.path == "v1/sdkLogs" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Each request body carries a "logs" array; the messages of all matching requests are
        // joined in the order the requests arrived.
        return Backend.received.filter { it.path == "v1/sdkLogs" }.flatMap { request ->
            request.body["logs"]!!.jsonArray.map { it.jsonObject["message"]!!.jsonPrimitive.content }
        }
    }

    @Test
    fun debuggerSettingsTurnRemoteLoggingOnAndTheBackgroundFlushSendsTheLinesAtTheLevel() {
        // Level 2, enabled, expiring one minute from now.
        StorageFactory.getRepository(context, sdkInstance)
            .storeDebuggerSettings(DebuggerSettings(2, true, System.currentTimeMillis() + 60_000))
        RemoteLogManager.setupLogger(sdkInstance, RemoteLogSource.SDK_DEBUGGER, context)
        assertEquals(RemoteLogConfig(2, true), sdkInstance.remoteConfig.logConfig)

        sdkInstance.logger.log(2) { "instance warning" }
        sdkInstance.logger.log(3) { "instance info" }
        Logger.log(1) { "global error" }
        Logger.log(4) { "global debug" }
        val messages = flushedMessages()
        // Level 2 keeps errors and warnings, so the instance info and the global debug lines are
        // dropped, and the global logger's lines are uploaded alongside the instance's. The filter
        // ignores any other lines the SDK logged along the way.
        assertEquals(listOf("instance warning", "global error"), messages.filter { "instance " in it || "global " in it })

        // Sent lines are dropped: the next flush sends none of them again
        sdkInstance.logger.log(1) { "later error" }
        assertEquals(listOf("later error"), flushedMessages().filter { "error" in it || "warning" in it })

        RemoteLogManager.disableLogger(context, sdkInstance)
        // Disabling resets the config to level 0 and off, and clears isEnabled in the stored
        // settings.
        assertEquals(RemoteLogConfig(0, false), sdkInstance.remoteConfig.logConfig)
        assertFalse(StorageFactory.getRepository(context, sdkInstance).getDebuggerSettings().isEnabled)
    }

    @Test
    fun expiredDebuggerSettingsLeaveLoggingOffAndTheRemoteConfigTurnsItOn() {
        StorageFactory.getRepository(context, sdkInstance)
            .storeDebuggerSettings(DebuggerSettings(5, true, System.currentTimeMillis() - 1))
        RemoteLogManager.setupLogger(sdkInstance, RemoteLogSource.SDK_DEBUGGER, context)
        assertEquals(RemoteLogConfig(0, false), sdkInstance.remoteConfig.logConfig)

        // RemoteLogConfig(1, true) lets only level 1 through, which is why "config warning"
        // doesn't appear in the flushed lines.
        sdkInstance.configureInstance(RemoteConfig(logConfig = RemoteLogConfig(1, true)))
        RemoteLogManager.setupLogger(sdkInstance, RemoteLogSource.REMOTE_CONFIG, context)
        // The remote config's level is kept as debugger settings that never expire
        assertEquals(DebuggerSettings(1, true, -1L), StorageFactory.getRepository(context, sdkInstance).getDebuggerSettings())
        sdkInstance.logger.log(1) { "config error" }
        sdkInstance.logger.log(2) { "config warning" }
        assertEquals(listOf("config error"), flushedMessages().filter { "config " in it })
    }
}
