package app.inapp.model

import app.core.model.DeviceType
import app.identity.BaseRequest

/**
 * The base request is passed on to BaseRequest's constructor.
 */
internal class ScreenInAppRequest(
    baseRequest: BaseRequest,
    val payload: FrequencyCappingUserActivityPayload,
    val deviceType: DeviceType
) : BaseRequest(baseRequest) {

}
