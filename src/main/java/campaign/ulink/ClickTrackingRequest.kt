package campaign.ulink

import app.identity.BaseRequest

/**
 * A click to send: its HTTP headers and its body.
 */
class ClickTrackingRequest(
    baseRequest: BaseRequest,
    val headers: Map<String, String>,
    val payload: UniversalClickTrackPayload
) : BaseRequest(baseRequest)
