/*
 * Shared helpers for the logging adapters: JSON serialization that falls back to toString,
 * stack-trace rendering, level checks against remote and debugger settings, message formatting,
 * and printing to the Android log. Levels run from 1 for error to 5 for verbose, and a configured
 * level lets through every call at or below it. Adapters call appendLogData first and then
 * printLog, which splits debug and verbose output into chunks.
 */
package app.logger

import android.util.Log
import app.core.InstanceRegistry
import app.model.config.RemoteLogConfig
import app.model.logging.DebuggerSettings
import app.model.logging.LogData
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal object LogUtils {
    /**
     * Built once and reused by every serializeSafely call.
     */
    private val jsonSerializer = Json {
        configureJson(this)
    }

    fun <T> serializeSafely(serializer: SerializationStrategy<T>, data: T): String {
        return try {
            jsonSerializer.encodeToString(serializer, data)
        } catch (j: SerializationException) {
            // On a serialization failure the error is logged at level 1 and the object's toString
            // is returned, so callers always get a string.
            Logger.logWithData(logLevel = 1, throwable = j, message = {
                logSerializationFailedMessage()
            })
            data.toString()
        }
    }

    private fun logSerializationFailedMessage() = "Core__LogUtil getSerializedEncodedData():"

    /**
     * Returns an empty string for a null throwable; otherwise the printed stack trace is collected
     * through a StringWriter.
     */
    fun stackTraceToString(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        // No stack trace when an UnknownHostException is anywhere in the cause chain.
        var current: Throwable? = throwable
        while (current != null) {
            if (current is UnknownHostException) {
                return ""
            }
            current = current.cause
        }
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        throwable.printStackTrace(printWriter)
        printWriter.flush()
        return stringWriter.toString()
    }

    @JvmStatic
    fun isLogLevelEnabled(logConfig: RemoteLogConfig, logLevel: Int): Boolean {
        // Example: an enabled config at level 3 gives false for logLevel 4 and true for logLevel
        // 2; a disabled config gives false at any level.
        return logConfig.isEnabled && logConfig.level >= logLevel
    }

    @JvmStatic
    fun isDebuggerLogEnabled(debuggerLogConfig: DebuggerSettings, currentTime: Long): Boolean {
        // With a positive currentTime, an expiryTime of -1 makes this false.
        return debuggerLogConfig.isEnabled && debuggerLogConfig.expiryTime > currentTime
    }

    fun appendLogData(logData: List<LogData>, message: String): String {
        var finalMessage = message
        for (data in logData) {
            // Each entry is appended with no separator before the first; for example, message
            // "Sync" with key id and value 7 gives "Sync{ id: 7} ".
            finalMessage += "{ ${data.key}: ${data.value}} "
        }
        return finalMessage
    }

    fun printLog(
        logLevel: Int,
        tag: String,
        subTag: String,
        message: String,
        throwable: Throwable?
    ) {
        // finalTag holds the printed text rather than the tag: the message prefixed by the sub-tag
        // when the sub-tag is not blank.
        val finalTag  = if(subTag.isNotBlank()) "$subTag $message" else message
        // A blank message prints nothing, even when a throwable is present.
        if (message.isBlank()) return
        // Levels outside 1 to 5 print nothing, and only level 1 passes the throwable to the
        // Android log.
        when (logLevel) {
            1 -> {
                if (throwable != null) {
                    Log.e(tag, finalTag, throwable)
                } else {
                    Log.e(tag, finalTag)
                }
            }

            2 -> {
                Log.w(tag, finalTag)
            }

            3 -> {
                Log.i(tag, finalTag)
            }

            4 -> {
                printLongLog(Log.DEBUG, tag, finalTag)
            }

            5 -> {
                printLongLog(Log.VERBOSE, tag, finalTag)
            }
        }
    }

    // Prints the message in chunks of at most 4000 characters.
    private fun printLongLog(logType: Int, tag: String, message: String) {
        // Example: a 9500-character message prints as 4000, 4000, then 1500 characters.
        val maxLength = 4000
        if (message.length > maxLength) {
            var tempMessage = message
            while (tempMessage.length > maxLength) {
                val messagePart = tempMessage.substring(0, maxLength)
                Log.println(logType, tag, messagePart)
                tempMessage = tempMessage.substring(maxLength)
            }
            Log.println(logType, tag, tempMessage)
        } else {
            Log.println(logType, tag, message)
        }
    }

    /**
     * Scans every registered instance without stopping early; returns false when no instances are
     * registered.
     */
    fun anyDebuggerEnabled(): Boolean {
        var areDebuggersEnabled = false
        for(sdkInstance in InstanceRegistry.getAllInstances().values) {
            areDebuggersEnabled = areDebuggersEnabled or sdkInstance.initConfig
                .debuggerConfig.isEnabled
        }
        return areDebuggersEnabled
    }

    /**
     * Defaults are written so every field appears in the output, and unknown keys are skipped when
     * decoding.
     */
    private fun configureJson(jsonBuilder: JsonBuilder) = jsonBuilder.apply {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}
