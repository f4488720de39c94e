package app.logger

import app.model.logging.LogData

/**
 * Writes log messages somewhere; [isLoggable] says which levels it takes.
 */
interface LogAdapter {
    fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    )

    fun isLoggable(logLevel: Int): Boolean
}
