package app.identity

import android.content.Context
import model.SdkInstance

/**
 * The base of the SDK's requests: the context and the instance that send them. Each request type
 * extends it with its own data.
 */
open class GeoResult(val context: Context, val sdkInstance: SdkInstance) {
    constructor(request: GeoResult) : this(request.context, request.sdkInstance)
}
