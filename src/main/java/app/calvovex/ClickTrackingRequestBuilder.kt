/*
 * Assembles a click-tracking request from a geo-resolved base request, a stored click record, app
 * metadata, and the user and device ids. The request id from the click metadata goes both into the
 * HTTP headers and into the payload's request header. The debug metadata, when present, becomes
 * the payload's campaign attributes.
 */
package app.calvovex

import app.identity.GeoResult
import app.sdk.AppMeta
import app.sdk.SdkInstance
import app.util.currentTimeStamp
import app.util.getJsonInstance
import campaign.ulink.CampaignCalvoVex
import campaign.ulink.ClickRequestHeader
import campaign.ulink.ClickTrackingRequest
import campaign.ulink.UniversalClickTrackPayload
import campaign.ulink.UniversalLinkClickDebugMeta
import campaign.ulink.UniversalLinkClickTrackData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

internal class ClickTrackingRequestBuilder(private val sdkInstance: SdkInstance) {

    internal fun build(
        baseRequest: GeoResult,
        calvoVex: CampaignCalvoVex,
        appMeta: AppMeta,
        userId: String,
        deviceUniqueId: String
    ): ClickTrackingRequest {
        // The same request id is sent as an HTTP header here and again inside the request body's
        // header.
        val headers = mapOf("MOE-REQUEST-ID" to calvoVex.metaData.requestId)
        val requestHeader = ClickRequestHeader(
            appId = sdkInstance.initConfig.appId,
            requestId = calvoVex.metaData.requestId,
            pushToken = if (sdkInstance.initConfig.pushConfig.token.isNotBlank()) {
                sdkInstance.initConfig.pushConfig.token
            } else {
                null
            },
            featureSetIds = currentTimeStamp().toString(),
            sdkVersion = appMeta.appVersion.toString(),
            platform = "ANDROID",
            userId = userId,
            deviceId = deviceUniqueId,
        )

        val payload = UniversalClickTrackPayload(
            requestHeader = requestHeader,
            data = UniversalLinkClickTrackData(
                campaignInfo = calvoVex.campaignInfo,
                clickedTime = calvoVex.clickTimestamp
            ),
            campaignAttributes = if (calvoVex.debugMeta != null) {
                // The cast requires the debug metadata to serialize to a JSON object, and any
                // other JSON shape throws ClassCastException.
                getJsonInstance().encodeToJsonElement<UniversalLinkClickDebugMeta?>(calvoVex.debugMeta) as JsonObject
            } else {
                null
            }
        )
        return ClickTrackingRequest(
            baseRequest = baseRequest,
            headers = headers,
            payload = payload
        )
    }
}
