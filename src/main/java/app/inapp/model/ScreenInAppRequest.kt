package app.inapp.model

import app.core.model.DeviceType
import app.identity.GeoResult

/**
 * The base request is passed on to GeoResult's constructor.
 */
internal class ScreenInAppRequest(
    baseRequest: GeoResult,
    val payload: FrequencyCappingUserActivityPayload,
    val deviceType: DeviceType
) : GeoResult(baseRequest) {

}
