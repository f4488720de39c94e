/*
 * Prints log lines to the Android log only on debug builds, appending any key-value log data to
 * the message; any failure while printing is swallowed.
 */
package app.logger

import app.global.GlobalState
import app.model.logging.LogData

internal class ConsoleLogAdapter : LogAdapter {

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
            // An empty sub-tag makes printLog print the bare message with no prefix.
            LogUtils.printLog(level, tag, "", logMessage, throwable)
        } catch(e: Throwable) {
            // Ignore
        }
    }

    override fun isLoggable(logLevel: Int): Boolean {
        // The level is ignored, so every level passes on a debug build.
        return GlobalState.isDebugBuild
    }
}
