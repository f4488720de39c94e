package app.inapp.model

import app.identity.BaseRequest

/**
 * Extends the given BaseRequest; requestId is kept beside the payload, not inside it.
 */
internal class TestInAppEventsRequest(
    baseRequest: BaseRequest,
    val payload: TestInAppEventsPayload,
    val requestId: String
) : BaseRequest(baseRequest)
