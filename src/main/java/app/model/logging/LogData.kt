package app.model.logging

/**
 * A key and value appended to a log message.
 */
data class LogData(val key: String, val value: Any?)
