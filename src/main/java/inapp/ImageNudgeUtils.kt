package inapp

import app.nortavan.InAppStore
import app.nortavan.NortaVanCampaignData
import campaign.Campaign
import inapp.cache.CampaignListMapper
import inapp.cache.CampaignRepository
import model.CampaignType
import model.SdkInstance
import payload.CampaignPayload

internal object ImageNudgeUtils {

    /**
     * The id of the view that holds the in-app: the HTML container, or the native one.
     */
    fun getDisplayContainer(payload: CampaignPayload): Int = if (payload.inAppType == CampaignType.HTML) 20001 else 20000

    /**
     * The running test in-app session's campaign, if any.
     */
    fun getNortaVanMeta(sdkInstance: SdkInstance): NortaVanCampaignData? =
        InAppModule.getCache(sdkInstance).sessionData?.campaignData

    fun buildViewedCampaignMap(campaigns: List<Campaign>): Map<String, Any> =
        java.util.Collections.synchronizedMap(campaigns.associateBy { it.campaignMeta.campaignId })

    /**
     * The non-intrusive campaign of highest priority that the store holds.
     */
    fun buildNudgeRules(repository: CampaignRepository, inAppStore: InAppStore?, mapper: CampaignListMapper): Campaign? =
        mapper.map(repository.getActiveCampaigns())
            .filter { it.isNonIntrusiveCampaign() && inAppStore?.campaignIds?.contains(it.campaignMeta.campaignId) != false }
            .maxByOrNull { it.campaignMeta.priority }

    fun buildInAppStore(repository: CampaignRepository): InAppStore? =
        repository.getAllCampaigns().takeIf { it.isNotEmpty() }?.let { list -> InAppStore(list.map { it.campaignId }.toSet()) }
}
