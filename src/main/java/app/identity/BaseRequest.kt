package app.identity

/**
 * What every request of an instance carries: its app id, the device's id and the user's unique id.
 */
open class BaseRequest(val appId: String, val deviceId: String, val uniqueId: String?) {
    constructor(baseRequest: BaseRequest) : this(baseRequest.appId, baseRequest.deviceId, baseRequest.uniqueId)
}
