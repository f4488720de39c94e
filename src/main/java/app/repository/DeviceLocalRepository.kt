/*
 * Declares mostly paired setters and getters for one instance's device state: the app version, the
 * advertising id, install, registration and verification flags, and feature and tracking settings.
 * It also covers inbox inserts, push tokens and the campaign store. Implementations decide where
 * these values are kept.
 */
package app.repository

import app.campaign.CampaignRepository
import app.entity.InboxEntity
import app.model.DataTrackingOptOut
import app.model.FeatureStatus
import app.model.PushTokens
import app.model.TrackingStatus
import model.SdkInstance

/**
 * The device's state as an instance keeps it.
 */
internal interface DeviceLocalRepository {
    fun setAppVersion(appVersion: Int)
    fun getAppVersion(): Int
    fun setGaid(gaid: String)
    fun getGaid(): String
    fun setInstalled(installed: Boolean)
    fun isInstalled(): Boolean
    fun setFeatureStatus(status: FeatureStatus)
    fun getFeatureStatus(): FeatureStatus
    fun setLatestIsLat(isLat: Int)
    fun getIsLat(): Int
    fun setHasRegisteredForVerification(hasRegistered: Boolean)
    fun hasRegisteredForVerification(): Boolean
    fun getVerificationRegistrationTime(): Long
    fun setDeviceRegistered(registered: Boolean)
    fun isDeviceRegistered(): Boolean
    fun insertInboxEntity(inboxEntity: InboxEntity): Long
    fun getTrackingStatus(): TrackingStatus
    fun setGaidTrackingEnabled(enabled: Boolean)
    fun setDeviceIdentifierTrackingPreference(enabled: Boolean)
    fun getDataTrackingOptOut(): DataTrackingOptOut
    fun getPushTokens(): PushTokens
    /**
     * The caller names the key each token is stored under, while getPushTokens returns both tokens
     * together.
     */
    fun storeToken(key: String, token: String)
    fun getPushService(): String
    fun getDeviceUniqueId(): String
    fun getCampaignRepository(sdkInstance: SdkInstance): CampaignRepository
}
