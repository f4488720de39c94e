package app.model

import kotlinx.serialization.Serializable

/**
 * Whether the SDK's features are enabled for the device.
 */
@Serializable
data class FeatureStatus(val isEnabled: Boolean)

/**
 * The device's push tokens: the FCM registration id and the OEM push token.
 */
data class PushTokens(val fcmToken: String, val oemToken: String)

/**
 * Whether the device identifier and the advertising id may be tracked.
 */
data class TrackingStatus(val isDeviceIdTrackingEnabled: Boolean, val isGaidTrackingEnabled: Boolean)

/**
 * Whether the user opted out of data tracking.
 */
data class DataTrackingOptOut(val isDataTrackingOptedOut: Boolean)
