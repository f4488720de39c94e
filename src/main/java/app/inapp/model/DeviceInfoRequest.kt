package app.inapp.model

import app.core.model.DeviceType
import app.identity.GeoResult

internal class DeviceInfoRequest(
    baseRequest: GeoResult,
    val deviceType: DeviceType,
    val isPayloadEnabled: Boolean,
    val payload: InAppMetaPayload
) : GeoResult(baseRequest) {
    /**
     * Fixed string, the same for every request whatever the constructor arguments.
     */
    val sdkVersion: String = "10.2.0"
}
