package campaignstats

import kotlinx.serialization.Serializable

/**
 * A campaign's delivery stats: the entries logged under each reason.
 */
@Serializable
class CampaignStat(val reasons: MutableMap<String, MutableList<StatEntry>>)

@Serializable
data class StatEntry(val timestamp: String, val higherPriorityCampaignIds: List<String>)
