/*
 * Converts campaign click records between the domain model and the stored entity. The entity keeps
 * the debug and metadata sections as JSON strings, which are encoded and decoded through the
 * shared JSON instance, so toClickMeta and toEntity mirror each other for these fields.
 */
package app.clickmeta

import app.utils.JsonProvider.json as getJsonInstance
import campaign.ulink.UniversalLinkClickMeta
import campaign.ulink.UniversalLinkClickDebugMetaData
import campaign.ulink.UniversalLinkClickMetaData
import model.UniversalLinkClickMeta as UniversalLinkClickMetaEntity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class ClickMetaMapper {

    internal fun toClickMeta(clickMetaEntity: UniversalLinkClickMetaEntity): UniversalLinkClickMeta {
        return UniversalLinkClickMeta(
            id = clickMetaEntity.id,
            campaignInfo = clickMetaEntity.campaignInfo,
            clickTimestamp = clickMetaEntity.eventTimestamp,
            debugMeta = if (clickMetaEntity.debugMeta.isNotBlank()) {
                getJsonInstance().decodeFromString<UniversalLinkClickDebugMetaData>(clickMetaEntity.debugMeta)
            } else {
                null
            },
            metaData = getJsonInstance().decodeFromString<UniversalLinkClickMetaData>(clickMetaEntity.meta)
        )
    }

    internal fun toEntity(clickMeta: UniversalLinkClickMeta): UniversalLinkClickMetaEntity {
        return UniversalLinkClickMetaEntity(
            id = clickMeta.id,
            campaignInfo = clickMeta.campaignInfo,
            eventTimestamp = clickMeta.clickTimestamp,
            debugMeta = clickMeta.debugMeta?.let {
                // A null debugMeta is stored as an empty string, which toClickMeta reads back as
                // null.
                getJsonInstance().encodeToString<UniversalLinkClickDebugMetaData?>(it)
            } ?: "",
            meta = getJsonInstance().encodeToString<UniversalLinkClickMetaData>(clickMeta.metaData)
        )
    }
}
