/*
 * Converts campaign click records between the domain model and the stored entity. The entity keeps
 * the debug and metadata sections as JSON strings, which are encoded and decoded through the
 * shared JSON instance, so toCalvoVex and toEntity mirror each other for these fields.
 */
package app.calvovex

import app.utils.JsonProvider.json as getJsonInstance
import campaign.ulink.UniversalLinkCalvoVex
import campaign.ulink.UniversalLinkClickDebugMetaData
import campaign.ulink.UniversalLinkCalvoVexData
import model.UniversalLinkClickMeta as UniversalLinkCalvoVexEntity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class CalvoVexMapper {

    internal fun toCalvoVex(calvoVexEntity: UniversalLinkCalvoVexEntity): UniversalLinkCalvoVex {
        return UniversalLinkCalvoVex(
            id = calvoVexEntity.id,
            campaignInfo = calvoVexEntity.campaignInfo,
            clickTimestamp = calvoVexEntity.eventTimestamp,
            debugMeta = if (calvoVexEntity.debugMeta.isNotBlank()) {
                getJsonInstance().decodeFromString<UniversalLinkClickDebugMetaData>(calvoVexEntity.debugMeta)
            } else {
                null
            },
            metaData = getJsonInstance().decodeFromString<UniversalLinkCalvoVexData>(calvoVexEntity.meta)
        )
    }

    internal fun toEntity(calvoVex: UniversalLinkCalvoVex): UniversalLinkCalvoVexEntity {
        return UniversalLinkCalvoVexEntity(
            id = calvoVex.id,
            campaignInfo = calvoVex.campaignInfo,
            eventTimestamp = calvoVex.clickTimestamp,
            debugMeta = calvoVex.debugMeta?.let {
                // A null debugMeta is stored as an empty string, which toCalvoVex reads back as
                // null.
                getJsonInstance().encodeToString<UniversalLinkClickDebugMetaData?>(it)
            } ?: "",
            meta = getJsonInstance().encodeToString<UniversalLinkCalvoVexData>(calvoVex.metaData)
        )
    }
}
