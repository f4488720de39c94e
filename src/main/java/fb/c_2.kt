package fb

import android.os.Bundle
import payload.CampaignSettings

/**
 * A push campaign as received: its id, the message's data and its settings.
 */
abstract class c_2 {
    abstract fun b(): String
    abstract fun c(): Bundle
    abstract fun a(): CampaignSettings

    fun campaignId() = b()
    fun extras() = c()
}

typealias ShownCampaign = c_2

typealias CampaignPayload = payload.NotificationPayload
