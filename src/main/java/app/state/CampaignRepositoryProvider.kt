package app.state

import android.content.Context
import app.campaign.CampaignRepository
import model.SdkInstance

/**
 * Hands out an instance's campaign store.
 */
internal object CampaignRepositoryProvider {
    fun getCampaignRepository(context: Context, sdkInstance: SdkInstance) = CampaignRepository(context, sdkInstance)
}
