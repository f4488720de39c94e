package app.push.notification

import app.environment.Environment

internal object SyncTrigger {
    /** A campaign suits this app when it names no app id or this one. */
    fun isSuitableEnvironment(payloadAppId: String?, appId: String, environment: Environment): Boolean =
        payloadAppId == null || payloadAppId == appId
}
