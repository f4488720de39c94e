package campaign.ulink

import app.identity.GeoResult

/**
 * A click to send: its HTTP headers and its body.
 */
class ClickTrackingRequest(
    baseRequest: GeoResult,
    val headers: Map<String, String>,
    val payload: UniversalClickTrackPayload
) : GeoResult(baseRequest)
