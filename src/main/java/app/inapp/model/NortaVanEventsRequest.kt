package app.inapp.model

import app.identity.BaseRequest

/**
 * Extends the given BaseRequest; requestId is kept beside the payload, not inside it.
 */
internal class NortaVanEventsRequest(
    baseRequest: BaseRequest,
    val payload: NortaVanEventsPayload,
    val requestId: String
) : BaseRequest(baseRequest)
