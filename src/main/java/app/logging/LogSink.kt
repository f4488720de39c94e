package app.logging

/**
 * Takes log messages by [LogLevel].
 */
interface LogSink {
    fun log(logLevel: LogLevel, e: Throwable?, message: () -> String)
}
