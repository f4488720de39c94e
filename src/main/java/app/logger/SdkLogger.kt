/*
 * Adapts the LogSink interface to an SDK instance's Logger by mapping each LogLevel to a numeric
 * level, 1 for ERROR through 5 for VERBOSE, passing the throwable and the lazy message through
 * unchanged.
 */
package app.logger

import app.logging.LogLevel
import app.logging.LogSink
import model.SdkInstance

internal class SdkLogger(val sdkInstance: SdkInstance) : LogSink {
    override fun log(logLevel: LogLevel, e: Throwable?, message: () -> String) {
        when (logLevel) {
            LogLevel.ERROR -> sdkInstance.logger.log(1, e, message = message)
            LogLevel.WARN -> sdkInstance.logger.log(2, e, message = message)
            LogLevel.INFO -> sdkInstance.logger.log(3, e, message = message)
            LogLevel.DEBUG -> sdkInstance.logger.log(4, e, message = message)
            LogLevel.VERBOSE -> sdkInstance.logger.log(5, e, message = message)
        }
    }
}
