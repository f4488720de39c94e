package app.model.config

/**
 * Settings an instance receives from the backend; until then, remote logging is off.
 */
data class RemoteConfig(val logConfig: RemoteLogConfig = RemoteLogConfig(0, false))
