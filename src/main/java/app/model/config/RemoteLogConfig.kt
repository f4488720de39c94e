package app.model.config

/**
 * Remote logging settings: the highest level sent, and whether remote logging is on.
 */
data class RemoteLogConfig(val level: Int, val isEnabled: Boolean)
