/*
 * Decodes each stored campaign row's meta JSON into a CampaignMeta and pairs it with the row's
 * display state; map does this row by row and keeps the order.
 */
package inapp.cache

import campaign.Campaign
import campaign.CampaignMeta
import entity.CampaignEntity
import app.utils.JsonProvider

/**
 * Turns stored campaign rows into campaigns.
 */
internal class CampaignListMapper {

    fun toCampaign(entity: CampaignEntity) =
        Campaign(JsonProvider.json().decodeFromString(CampaignMeta.serializer(), entity.meta), entity.state)

    fun map(entities: List<CampaignEntity>): List<Campaign> = entities.map { toCampaign(it) }
}
