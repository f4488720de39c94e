/*
 * Handles an incoming push token for one SDK instance. processToken queues work on the instance's
 * task handler and drops the token when the SDK is disabled, token processing is turned off in
 * config, or the token is blank. Otherwise updateTokenIfRequired compares it with the stored
 * token. A changed token is saved, reported to the core as an FCM token change and tracked as a
 * non-interactive TOKEN_EVENT naming its source. Failures are logged at level 1 instead of being
 * thrown.
 */
package app.push.fcm

import app.analytics.AnalyticsHelper
import android.content.Context
import core.CoreInternalHelper
import model.SdkInstance
import model.TokenType
import events.EventProperties
import utils.isSdkEnabled

class FcmController(private val sdkInstance: SdkInstance) {
    private val tag = "FCM_8.4.0_FcmController"
    private val lock = Any()

    fun processToken(context: Context, token: String, registeredBy: String) {
        sdkInstance.taskHandler.execute {
            try {
                if (!isSdkEnabled(sdkInstance)) {
                    return@execute
                } else if (sdkInstance.initConfig.tokenConfig.isProcessingDisabled) {
                    return@execute
                } else if (token.isBlank()) {
                    return@execute
                }
                updateTokenIfRequired(context, token, registeredBy)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag processToken() : " }
            }
        }
    }

    private fun updateTokenIfRequired(context: Context, token: String, registeredBy: String) {
        if (token.isBlank()) return
        sdkInstance.logger.log {
            "$tag processToken() : " +
                    "Will try to process push token. Token:$token registered " +
                    "by: " +
                    registeredBy
        }
        try {
            // The lock makes the read, compare and save one step for this controller, so two
            // queued calls with the same new token cannot both see it as changed and send two
            // events.
            synchronized(lock) {
                val tokenStorage =
                    FcmControllerManager.getTokenStorage(context, sdkInstance)
                val oldToken = tokenStorage.getPushToken()
                // For example, stored "a" and incoming "b" saves, notifies and tracks; stored "a"
                // and incoming "a" only logs.
                val shouldUpdate = (token != oldToken)
                if (shouldUpdate) {
                    // save push token locally
                    tokenStorage.savePushToken(token)
                    CoreInternalHelper.onTokenChanged(
                        context,
                        sdkInstance,
                        TokenType.FCM
                    )
                    sendTokenEvent(registeredBy, context)
                }
                sdkInstance.logger.log { "$tag processToken() oldId: = $oldToken token = $token--updating[true/false]: $shouldUpdate" }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag processToken() : " }
        }
    }

    private fun sendTokenEvent(registrationSource: String, context: Context) {
        val properties = EventProperties().apply {
            addAttribute("registered_by", registrationSource)
            setNonInteractive()
        }

        // send track event
        AnalyticsHelper.trackEventForApp(
            context,
            "TOKEN_EVENT",
            properties,
            sdkInstance.instanceMeta.instanceId
        )
    }
}
