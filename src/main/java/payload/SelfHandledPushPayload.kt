package payload

import android.os.Bundle

/**
 * A campaign that the app shows itself: the SDK stores it and hands it to the listener.
 */
class SelfHandledPushPayload(private val payload: Bundle) : PushPayload() {
    private val settings = CampaignSettings(payload)

    override fun campaignId(): String = payload.getString("gcm_campaign_id", "")
    override fun extras() = payload
    override fun settings() = settings
}
