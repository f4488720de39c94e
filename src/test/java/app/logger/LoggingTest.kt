/*
 * Checks, through Robolectric's ShadowLog, what the logging code writes to the Android log. It
 * covers which levels the global and instance loggers let through in debug and release builds, how
 * a long message is split, how SdkLogger's levels land on the instance logger, and which input
 * LogUtils skips. Each test starts with an empty ShadowLog. The @After step sets
 * GlobalState.isDebugBuild back to true, since the first test turns it off and later tests rely on
 * the console adapter being on.
 */
package app.logger

import android.util.Log
import app.config.LogConfig
import app.core.InstanceRegistry
import app.global.GlobalState
import app.logging.LogLevel
import app.thread.ThreadNames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * The !! makes the class fail at construction when the registry holds no instance for this app
     * id.
     */
    private val instance = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!
    private val instanceTag = instance.logger.tag
    /**
     * This is the tag the global Logger writes under, so logs(globalTag) reads only the lines that
     * Logger.log produced.
     */
    private val globalTag = ThreadNames.buildSdkTag()

    @Before
    fun clearLogs() = ShadowLog.clear()

    @After
    fun debugBuild() {
        // Restores the flag that the first test clears, so the outcome of each test doesn't depend
        // on the order the tests run in.
        GlobalState.isDebugBuild = true
    }

    /**
     * Reduces each ShadowLog item to its Android priority and message, so the assertions compare
     * plain pairs such as Log.INFO to "instance info".
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun instanceAndGlobalLoggersReachTheAdaptersThatAcceptTheLevel() {
        // The manifest makes a debuggable app, so the start turns the console adapter on
        assertTrue(GlobalState.isDebugBuild)
        // With no level given, the line lands as Log.VERBOSE, as the first assertion below shows.
        Logger.log { "global verbose" }
        // The instance's LogConfig level is 3: info passes, debug does not
        instance.logger.log(3) { "instance info" }
        instance.logger.log(4) { "instance debug" }
        assertEquals(listOf(Log.VERBOSE to "global verbose"), logs(globalTag))
        assertEquals(listOf(Log.INFO to "instance info"), logs(instanceTag))

        // A release build: the console adapter takes nothing, ConfigLogAdapter only when its
        // config logs in release builds
        GlobalState.isDebugBuild = false
        ShadowLog.clear()
        Logger.log { "global verbose" }
        instance.logger.log(1) { "instance error" }
        // This logger's only adapter is a ConfigLogAdapter with LogConfig(2, true), which lets
        // level 2 through in a release build, so "warn" is written and level 3 "info" is not.
        val releaseLogger = Logger.createLogger("Tag", "Sub", setOf(ConfigLogAdapter(LogConfig(2, true))))
        releaseLogger.updateAdapters(true, LogConfig(2, true))
        releaseLogger.log(2, logData = { listOf(app.model.logging.LogData("a", 1)) }) { "warn" }
        releaseLogger.log(3) { "info" }
        assertEquals(emptyList<Pair<Int, String>>(), logs(globalTag) + logs(instanceTag))
        // The expected line shows the format: the subtag, a space, the message, then the log data
        // rendered as "{ a: 1} ".
        assertEquals(listOf(Log.WARN to "Sub warn{ a: 1} "), logs("Tag"))
    }

    @Test
    fun aLongMessageComesOutInPiecesOf4000() {
        // 9000 characters come out as two full 4000-character pieces and a 1000-character rest,
        // each one a separate line under the same tag.
        Logger.log { "a".repeat(4000) + "b".repeat(4000) + "c".repeat(1000) }
        assertEquals(listOf("a".repeat(4000), "b".repeat(4000), "c".repeat(1000)), logs(globalTag).map { it.second })
    }

    @Test
    fun sdkLoggerMapsItsLevelsToTheInstanceLogger() {
        val error = IllegalStateException("failed")
        // Only the ERROR, WARN and INFO calls leave a line under the instance tag; the DEBUG and
        // VERBOSE calls add nothing.
        SdkLogger(instance).log(LogLevel.ERROR, error) { "error" }
        SdkLogger(instance).log(LogLevel.WARN, error) { "warn" }
        SdkLogger(instance).log(LogLevel.INFO, null) { "info" }
        SdkLogger(instance).log(LogLevel.DEBUG, null) { "debug" }
        SdkLogger(instance).log(LogLevel.VERBOSE, null) { "verbose" }
        val items = ShadowLog.getLogsForTag(instanceTag)
        assertEquals(listOf(Log.ERROR to "error", Log.WARN to "warn", Log.INFO to "info"), items.map { it.type to it.msg })
        // Only errors carry the throwable
        assertSame(error, items[0].throwable)
        assertEquals(null, items[1].throwable)
    }

    @Test
    fun printLogSkipsBlankMessagesAndUnknownLevels() {
        // A blank message and the levels 6 and 0 all produce nothing under "Tag".
        LogUtils.printLog(3, "Tag", "Sub", " ", null)
        LogUtils.printLog(6, "Tag", "", "level six", null)
        LogUtils.printLog(0, "Tag", "", "level zero", null)
        assertEquals(emptyList<Any>(), logs("Tag"))
    }

    @Test
    fun noStackTraceForAnUnknownHostAnywhereInTheCauseChain() {
        // An UnknownHostException found as a cause gives an empty string, while an ordinary
        // exception gives a trace that contains its message.
        assertEquals("", LogUtils.stackTraceToString(RuntimeException(UnknownHostException("host"))))
        assertTrue(LogUtils.stackTraceToString(RuntimeException("boom")).contains("boom"))
    }
}
