/*
 * Converts campaign click records between the domain model and the stored entity. The entity keeps
 * the debug and metadata sections as JSON strings, which are encoded and decoded through the
 * shared JSON instance, so toCalvoVex and toEntity mirror each other for these fields.
 */
package app.calvovex

import app.util.getJsonInstance
import campaign.ulink.CampaignCalvoVex
import campaign.ulink.UniversalLinkClickDebugMeta
import campaign.ulink.UniversalLinkCalvoVexData
import campaign.ulink.db.UniversalLinkClickMeta as UniversalLinkCalvoVexEntity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class CalvoVexMapper {

    internal fun toCalvoVex(calvoVexEntity: UniversalLinkCalvoVexEntity): CampaignCalvoVex {
        return CampaignCalvoVex(
            campaignId = calvoVexEntity.campaignId,
            campaignInfo = calvoVexEntity.campaignInfo,
            clickTimestamp = calvoVexEntity.clickTimestamp,
            debugMeta = if (calvoVexEntity.debugMeta.isNotBlank()) {
                getJsonInstance().decodeFromString<UniversalLinkClickDebugMeta>(calvoVexEntity.debugMeta)
            } else {
                null
            },
            metaData = getJsonInstance().decodeFromString<UniversalLinkCalvoVexData>(calvoVexEntity.metaData)
        )
    }

    internal fun toEntity(calvoVex: CampaignCalvoVex): UniversalLinkCalvoVexEntity {
        return UniversalLinkCalvoVexEntity(
            campaignId = calvoVex.campaignId,
            campaignInfo = calvoVex.campaignInfo,
            clickTimestamp = calvoVex.clickTimestamp,
            debugMeta = calvoVex.debugMeta?.let {
                // A null debugMeta is stored as an empty string, which toCalvoVex reads back as
                // null.
                getJsonInstance().encodeToString<UniversalLinkClickDebugMeta?>(it)
            } ?: "",
            metaData = getJsonInstance().encodeToString<UniversalLinkCalvoVexData>(calvoVex.metaData)
        )
    }
}
