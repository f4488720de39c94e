package app.inapp.model

import util.GeoDataResult
import app.identity.GeoResult
import app.inapp.stats.StatData

/**
 * Request object for posting InApp stats
 */
internal class InAppStatRequest(
    request: GeoResult,
    val stat: StatData,
    val queryParams: GeoDataResult
) : GeoResult(request) {
    /**
     * Fixed literal; every stat request reports this value unless edited here.
     */
    val sdkVersion = "10.2.0"
}
