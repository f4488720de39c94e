/*
 * Carries one campaign's meta as a single value.
 */
package campaignstate

import campaign.CampaignMeta

data class CampaignStateData(val campaign: CampaignMeta)
