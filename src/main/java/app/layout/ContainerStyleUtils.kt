package app.layout

import campaign.NativeCampaignPayload
import style.ContainerStyle

/**
 * Throws ClassCastException for any other style type.
 */
internal fun getContainerStyle(payload: NativeCampaignPayload): ContainerStyle {
    return payload.campaignStyle.style as ContainerStyle
}
