package payload

import android.os.Bundle

/**
 * A push campaign as received: its id, the message's data and its settings.
 */
abstract class PushPayload {
    abstract fun campaignId(): String
    abstract fun extras(): Bundle
    abstract fun settings(): CampaignSettings
}
