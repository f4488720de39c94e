/*
 * Device info request that carries an in-app meta payload, with a fixed SDK version string on
 * every instance.
 */
package app.inapp.model

import app.core.model.DeviceType
import app.identity.BaseRequest

internal class DeviceInfoRequest(
    baseRequest: BaseRequest,
    val deviceType: DeviceType,
    val isPayloadEnabled: Boolean,
    val payload: InAppMetaPayload
) : BaseRequest(baseRequest) {
    val sdkVersion: String = "10.2.0"
}
