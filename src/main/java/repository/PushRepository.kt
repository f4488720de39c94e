/*
 * Forwards every push-data call of an instance, unchanged, to its LocalRepository. This covers the
 * last shown campaign id and notification tag, stored campaigns with their collapse key and
 * expiry, shown counts, campaign payloads, the inbox and clearing. It adds no logic of its own, so
 * results on a missing campaign or an empty store are whatever LocalRepository gives; sdkInstance
 * is held but not read here.
 */
package repository

import local.LocalRepository
import model.SdkInstance
import payload.NotificationPayload

/**
 * The push module's data of an instance.
 */
class PushRepository(private val localRepository: LocalRepository, private val sdkInstance: SdkInstance) {
    fun getLastShownCampaignId() = localRepository.getLastShownCampaignId()

    fun saveLastShownCampaignId(campaignId: String) = localRepository.saveLastShownCampaignId(campaignId)

    fun getLastNotificationTag() = localRepository.getLastNotificationTag()

    fun saveNotificationTag(tag: String) = localRepository.saveNotificationTag(tag)

    fun saveCampaign(campaignId: String, collapseKey: String?, expiry: Long) =
        localRepository.saveCampaign(campaignId, collapseKey, expiry)

    fun doesCampaignExist(campaignId: String) = localRepository.doesCampaignExist(campaignId)

    fun getShownCount(tag: String?) = localRepository.getShownCount(tag)

    fun getCampaignPayloadForCollapseKey(collapseKey: String) = localRepository.getCampaignPayloadForCollapseKey(collapseKey)

    fun getCampaignPayload(campaignId: String) = localRepository.getCampaignPayload(campaignId)

    fun addToInbox(payload: NotificationPayload) = localRepository.addToInbox(payload)

    fun clearData() = localRepository.clearData()
}
