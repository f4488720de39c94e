/*
 * Holds one universal link click's details; id defaults to -1 unless given.
 */
package campaign.ulink

data class UniversalLinkClickMeta(
    val id: Int = -1,
    val campaignInfo: String,
    val clickTimestamp: Long,
    val debugMeta: UniversalLinkClickDebugMetaData?,
    val metaData: UniversalLinkClickMetaData
)
