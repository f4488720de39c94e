/*
 * Reacts to per-instance SDK events for push-token handling. On de-initialisation it tears down
 * the FCM state for that instance, and after logout or user deletion it registers for a push token
 * again. The companion creates one observer per instance id, registers it with CoreNotifier for
 * both component and user events, and keeps it cached until de-initialisation removes it. Async
 * events run on the instance's task handler and sync ones run on the calling thread. Every handler
 * catches Throwable and logs it, so failures never propagate back to the notifier.
 */
package app.fcm

import android.content.Context
import cache.InstanceCache
import app.logger.Logger
import app.notifier.CoreNotifier
import app.push.fcm.FcmControllerManager
import app.push.fcm.TokenRegistrationHandler
import model.SdkInstance
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingStateData
import app.tracking.state.SdkTrackingState
import app.user.state.UserObserver
import app.user.state.UserStateData
import app.user.state.UserStateType

internal class FcmStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    ComponentObserver, UserObserver {

    private val tag = "FCM_8.4.0_FcmStateObserver"

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange(): data: $data"
            }
            // Only SDK_DE_INITIALISED is acted on; every other tracking state is logged and
            // ignored.
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    if (!data.isAsync) {
                        deInitialise(data)
                    } else {
                        sdkInstance.taskHandler.submitRunnable(Runnable { deInitialise(data) })
                    }
                }
                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag onStateChange(): "
            }
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log {
                "$tag AppState onStateChange() : data: $data"
            }
            when (data.state) {
                // Both a completed logout and a completed user deletion lead to a fresh push-token
                // registration.
                UserStateType.LOGOUT_COMPLETED, UserStateType.USER_DELETION_COMPLETED -> {
                    if (!data.isAsync) {
                        registerForPushToken(context)
                    } else {
                        sdkInstance.taskHandler.submitRunnable(Runnable { registerForPushToken(context) })
                    }
                }
                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag onStateChange(): "
            }
        }
    }

    private fun deInitialise(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag deInitialise(): "
            }
            // Global teardown, which resets the lifecycle observer flag and shuts down the
            // registration executor, runs only when this flag is true, while the per-instance
            // cleanup below always runs.
            val shouldDeInitialiseGlobalInstance = data.data.getBooleanOrNull("shouldDeInitialiseGlobalInstance")
            if (shouldDeInitialiseGlobalInstance == true) {
                GlobalFcmStateObserver.removeGlobalObserver()
                TokenRegistrationHandler.shutdownExecutor()
            }
            // Per-instance cleanup drops the cached FCM controller and this observer's cache
            // entry, so a later setupStateObserver call for the same id builds a new observer.
            FcmControllerManager.clearCache(sdkInstance.instanceMeta.instanceId)
            removeStateObserver(sdkInstance.instanceMeta.instanceId)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag deInitialise(): "
            }
        }
    }

    private fun registerForPushToken(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag registerForPushToken() : "
            }
            TokenRegistrationHandler.registerForPush(context)
        } catch (t: Throwable) {
            Logger.log(1, t) {
                "$tag registerForPushToken() : "
            }
        }
    }

    companion object FcmStateObserverCompanion {

        private val observerCache = InstanceCache<FcmStateObserver>()

        fun setupStateObserver(
            context: Context,
            sdkInstance: SdkInstance,
        ) {
            sdkInstance.logger.log {
                "FCM_8.4.0_FcmStateObserverCompanion setupStateObserver() : "
            }
            // Observers are cached by instance id. The lambda builds the observer, registers it
            // for component and user events, and returns it to be cached.
            observerCache.getOrCreate(sdkInstance.instanceMeta.instanceId) {
                val observer = FcmStateObserver(context, sdkInstance)
                sdkInstance.logger.log {
                    "FCM_8.4.0_FcmStateObserverCompanion setupStateObserver() : setting up pushKit event listener for instance ${sdkInstance.instanceMeta.instanceId}"
                }
                CoreNotifier.addComponentObserver(sdkInstance, observer)
                CoreNotifier.addUserObserver(sdkInstance, observer)
                observer
            }
        }

        private fun removeStateObserver(instanceId: String) {
            observerCache.remove(instanceId)
        }
    }
}
