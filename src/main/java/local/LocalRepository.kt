/*
 * Stores an instance's push state. Shown campaigns go into the CAMPAIGNLIST table with expiry,
 * time and collapse key. The last shown campaign id and the notification tag go into preferences,
 * while the token and the inbox live in the device repository. clearData empties two campaign
 * tables and both preference keys but leaves the token and inbox.
 */
package local

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import app.entity.InboxEntity
import contract.CampaignListContract
import core.storage.StorageFactory
import model.SdkInstance
import org.json.JSONObject
import payload.NotificationPayload
import storage.QueryParams
import storage.WhereClause
import utils.Clock

/**
 * The push data of an instance: shown campaigns in its database, the last shown campaign and tag
 * in its preferences, the token in its device repository.
 */
class LocalRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * These are getters, so each use asks StorageFactory again instead of keeping a reference.
     */
    private val components get() = StorageFactory.getInstanceComponents(context, sdkInstance)
    private val preferences get() = components.getPreferences()
    private val dbAdapter get() = components.getDbAdapter()

    /**
     * A blank token is returned as null.
     */
    fun getPushToken(): String? =
        StorageFactory.getDeviceRepository(context, sdkInstance).getPushTokens().fcmToken.ifBlank { null }

    fun savePushToken(token: String) =
        StorageFactory.getDeviceRepository(context, sdkInstance).storeToken("registration_id", token)

    fun getLastShownCampaignId(): String? = preferences.getString("last_shown_campaign_id", null)

    fun saveLastShownCampaignId(campaignId: String) = preferences.putString("last_shown_campaign_id", campaignId)

    /**
     * Never null: a missing tag reads as an empty string.
     */
    fun getLastNotificationTag(): String = preferences.getString("last_notification_tag", "") ?: ""

    fun saveNotificationTag(tag: String) = preferences.putString("last_notification_tag", tag)

    /**
     * The collapse key goes in the tag column, which getShownCount and
     * getCampaignPayloadForCollapseKey query; last_updated holds the current time in milliseconds.
     */
    fun saveCampaign(campaignId: String, collapseKey: String?, expiry: Long) {
        dbAdapter.insert("CAMPAIGNLIST", ContentValues().apply {
            put("campaign_id", campaignId)
            put("ttl", expiry)
            put("last_updated", Clock.currentMillis())
            put("tag", collapseKey)
        })
    }

    fun doesCampaignExist(campaignId: String) = findCampaign("campaign_id = ?", campaignId) != null

    /** Campaigns shown in the last day under the tag. */
    fun getShownCount(tag: String?): Int {
        // The cutoff is 86,400,000 ms, or 24 hours, before now. A null tag is matched as an empty
        // string, and the count is 0 when the query returns no cursor.
        val since = (Clock.currentMillis() - 24 * 60 * 60 * 1000).toString()
        return dbAdapter.query(
            "CAMPAIGNLIST",
            QueryParams(arrayOf("_id"), WhereClause("tag = ? AND last_updated > ?", arrayOf(tag.orEmpty(), since)))
        )?.use { it.count } ?: 0
    }

    /** The campaign last shown under a collapse key, as stored. */
    fun getCampaignPayloadForCollapseKey(collapseKey: String) = findCampaign("tag = ?", collapseKey)

    fun getCampaignPayload(campaignId: String) = findCampaign("campaign_id = ?", campaignId)

    private fun findCampaign(selection: String, value: String): NotificationPayload? = dbAdapter.query(
        "CAMPAIGNLIST",
        QueryParams(CampaignListContract.campaignListProjection(), WhereClause(selection, arrayOf(value)))
    )?.use { cursor ->
        if (!cursor.moveToLast()) return null
        NotificationPayload(Bundle().apply {
            // Column positions 1, 2 and 4 must match the order of
            // CampaignListContract.campaignListProjection(); the expiry is stored in the bundle as
            // a string.
            putString("gcm_campaign_id", cursor.getString(1))
            putString("gcm_expiry", cursor.getLong(2).toString())
            putString("gcm_collapse_key", cursor.getString(4))
        })
    }

    fun addToInbox(payload: NotificationPayload) {
        // Every entry of the payload bundle is written into a JSON object and stored as a string;
        // a missing group id becomes empty.
        StorageFactory.getDeviceRepository(context, sdkInstance).insertInboxEntity(
            InboxEntity(
                payload.campaignId,
                JSONObject(payload.payload.keySet().associateWith { payload.payload.get(it) }).toString(),
                payload.addOnFeatures.groupId.orEmpty(),
                Clock.currentMillis(),
                payload.settings().expiry()
            )
        )
    }

    fun clearData() {
        dbAdapter.delete("CAMPAIGNLIST", null)
        dbAdapter.delete("PUSH_REPOST_CAMPAIGNS", null)
        preferences.remove("last_shown_campaign_id")
        preferences.remove("last_notification_tag")
    }
}
