/*
 * Assembles a click-tracking request from the instance's base request, a stored click record, the
 * SDK's version, and the user and device ids. The request id from the click metadata goes both into
 * the HTTP headers and into the payload's request header. The debug metadata, when present, becomes
 * the payload's campaign attributes.
 */
package app.clickmeta

import app.identity.BaseRequest
import app.sdk.AppMeta
import model.SdkInstance
import utils.Clock.currentMillis as currentTimeStamp
import app.utils.JsonProvider.json as getJsonInstance
import campaign.ulink.UniversalLinkClickMeta
import campaign.ulink.UniversalClickTrackMetaData
import campaign.ulink.ClickTrackingRequest
import campaign.ulink.UniversalClickTrackPayload
import campaign.ulink.UniversalLinkClickDebugMetaData
import campaign.ulink.UniversalLinkClickTrackData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

internal class ClickTrackingRequestBuilder(private val sdkInstance: SdkInstance) {

    internal fun build(
        baseRequest: BaseRequest,
        clickMeta: UniversalLinkClickMeta,
        appMeta: AppMeta,
        userId: String,
        deviceUniqueId: String
    ): ClickTrackingRequest {
        // The same request id is sent as an HTTP header here and again inside the request body's
        // header.
        val headers = mapOf("MOE-REQUEST-ID" to clickMeta.metaData.requestId)
        val requestHeader = UniversalClickTrackMetaData(
            appId = sdkInstance.initConfig.appId,
            requestId = clickMeta.metaData.requestId,
            pushToken = if (sdkInstance.initConfig.push.token.isNotBlank()) {
                sdkInstance.initConfig.push.token
            } else {
                null
            },
            featureSetIds = currentTimeStamp().toString(),
            sdkVersion = "10.2.0",
            platform = "ANDROID",
            userId = userId,
            deviceId = deviceUniqueId,
        )

        val payload = UniversalClickTrackPayload(
            metaData = requestHeader,
            trackingData = UniversalLinkClickTrackData(
                campaignInfo = clickMeta.campaignInfo,
                clickTimestamp = clickMeta.clickTimestamp
            ),
            debugMeta = if (clickMeta.debugMeta != null) {
                // The cast requires the debug metadata to serialize to a JSON object, and any
                // other JSON shape throws ClassCastException.
                getJsonInstance().encodeToJsonElement<UniversalLinkClickDebugMetaData?>(clickMeta.debugMeta) as JsonObject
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
