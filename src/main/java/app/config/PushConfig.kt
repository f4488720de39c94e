package app.config

/**
 * Push settings: how notifications look, FCM registration, and the push token the instance's
 * requests carry (blank while none is known).
 */
data class PushConfig(
    val meta: NotificationMetaConfig = NotificationMetaConfig(),
    val fcm: FcmConfig = FcmConfig.createDefault(),
    val token: String = ""
)

/**
 * Resource ids of the notification's icons and colour; -1 when not set.
 */
data class NotificationMetaConfig(
    val smallIcon: Int = -1,
    val largeIcon: Int = -1,
    val notificationColor: Int = -1,
    val isLargeIconDisplayEnabled: Boolean = false
)

/**
 * Whether push tokens are handled at all.
 */
data class TokenConfig(val isProcessingDisabled: Boolean = false)
