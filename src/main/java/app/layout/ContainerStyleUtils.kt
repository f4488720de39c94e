/*
 * Casts a payload's campaign style to ContainerStyle, throwing ClassCastException for any other
 * style type.
 */
package app.layout

import inapp.html.campaignStyle
import payload.NativeCampaignPayload
import style.ContainerStyle

internal object ContainerStyleUtils {
    fun getContainerStyle(payload: NativeCampaignPayload): ContainerStyle {
        return payload.campaignStyle.style as ContainerStyle
    }
}
