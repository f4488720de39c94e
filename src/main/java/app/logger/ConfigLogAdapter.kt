/*
 * Prints log lines to the Android log when the supplied log config allows it: a release build
 * needs the config's release flag, a debug build always passes, and the call's level must not
 * exceed the configured level.
 */
package app.logger

import app.config.LogConfig
import app.global.GlobalState
import app.model.logging.LogData

internal class ConfigLogAdapter(private val logConfig: LogConfig) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            val logMessage = LogUtils.appendLogData(logData, message)
            LogUtils.printLog(level, tag, subTag, logMessage, throwable)
        } catch (e: Throwable) {
            // Ignore
        }
    }

    override fun isLoggable(logLevel: Int): Boolean {
        // Example: a configured level of 3 accepts calls at levels 1 to 3 and rejects level 4.
        return (logConfig.isEnabledForReleaseBuild || GlobalState.isDebugBuild) &&
                logConfig.level >= logLevel
    }
}
