package fb

import android.os.Bundle
import payload.CampaignSettings

/**
 * A campaign that the app shows itself: the SDK stores it and hands it to the listener.
 */
class h_2(private val payload: Bundle) : c_2() {
    private val settings = CampaignSettings(payload)

    override fun b(): String = payload.getString("gcm_campaign_id", "")
    override fun c() = payload
    override fun a() = settings
}
