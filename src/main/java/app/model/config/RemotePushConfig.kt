package app.model.config

/**
 * Push settings the backend may change.
 */
data class RemotePushConfig(val notificationConfig: RemoteNotificationConfig = RemoteNotificationConfig())

data class RemoteNotificationConfig(
    val isSummaryNotificationEnabled: Boolean = false,
    val isHeadsUpRenderingEnabled: Boolean = false
)
