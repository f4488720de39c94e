package pushbase.migration

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import core.storage.StorageUtils
import model.SdkInstance

/**
 * A PUSH_REPOST_CAMPAIGNS row as read from one instance's database.
 */
data class RepostCampaign(val campaignId: String, val payload: String, val expiryTime: Long)

/**
 * Turns push rows into values for an instance's database; the payload is encrypted when that
 * instance's storage is.
 */
class MigrationMapper(private val context: Context, private val sdkInstance: SdkInstance) {
    fun toPushRepostCampaign(cursor: Cursor): RepostCampaign? {
        val campaignId = cursor.getString(1) ?: return null
        return RepostCampaign(campaignId, StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2)), cursor.getLong(3))
    }

    fun toContentValues(campaign: RepostCampaign) = ContentValues().apply {
        put("campaign_id", campaign.campaignId)
        put("campaign_payload", StorageUtils.encryptIfEnabled(context, sdkInstance, campaign.payload))
        put("expiry_time", campaign.expiryTime)
    }

    fun toCampaignListValues(campaignId: String, ttl: Long, tag: String?, lastUpdated: Long) = ContentValues().apply {
        put("campaign_id", campaignId)
        put("ttl", ttl)
        put("tag", tag)
        put("last_updated", lastUpdated)
    }
}
