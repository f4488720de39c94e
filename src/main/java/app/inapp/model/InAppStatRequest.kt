/*
 * Carries one stat entry and its query parameters on top of a given base request, plus a fixed SDK
 * version string.
 */
package app.inapp.model

import util.JsonDataBuilder
import app.identity.BaseRequest
import app.inapp.stats.StatData

/**
 * Request object for posting InApp stats
 */
internal class InAppStatRequest(
    request: BaseRequest,
    val stat: StatData,
    val queryParams: JsonDataBuilder
) : BaseRequest(request) {
    val sdkVersion = "10.2.0"
}
