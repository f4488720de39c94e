package app.inapp.model

import app.identity.GeoResult

/**
 * Extends the given GeoResult; requestId is kept beside the payload, not inside it.
 */
internal class TestInAppEventsRequest(
    baseRequest: GeoResult,
    val payload: TestInAppEventsPayload,
    val requestId: String
) : GeoResult(baseRequest)
