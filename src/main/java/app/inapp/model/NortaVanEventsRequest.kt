package app.inapp.model

import app.identity.GeoResult

/**
 * Extends the given GeoResult; requestId is kept beside the payload, not inside it.
 */
internal class NortaVanEventsRequest(
    baseRequest: GeoResult,
    val payload: NortaVanEventsPayload,
    val requestId: String
) : GeoResult(baseRequest)
