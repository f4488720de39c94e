/*
 * Listens to app-wide activity lifecycle events. It starts push-token registration when the app
 * comes to the foreground and shuts down the registration executor when the app goes to the
 * background. The companion adds at most one such observer to CoreNotifier until
 * removeGlobalObserver clears the flag, after which the next setup adds another.
 */
package app.fcm

import android.content.Context
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.logger.Logger
import app.notifier.CoreNotifier
import app.push.fcm.TokenRegistrationHandler

internal class GlobalFcmStateObserver(private val context: Context) : LifecycleObserver {

    private val tag = "FCM_8.4.0_GlobalFcmStateObserver"

    override fun onStateChange(data: ActivityStateData) {
        try {
            Logger.log {
                "$tag onStateChange() : $data"
            }
            // Only foreground and background transitions matter; other activity states are
            // ignored.
            when (data.state) {
                ActivityState.APP_FOREGROUND -> {
                    registerForPushToken(context)
                }

                ActivityState.APP_BACKGROUND -> {
                    cancelTokenRegistration()
                }

                else -> {}
            }
        } catch (t: Throwable) {
            Logger.log(1, t) {
                "$tag onStateChange() : "
            }
        }
    }

    private fun cancelTokenRegistration() {
        try {
            Logger.log {
                "$tag cancelTokenRegistration() : "
            }
            TokenRegistrationHandler.shutdownExecutor()
        } catch (t: Throwable) {
            Logger.log(1, t) {
                "$tag cancelTokenRegistration() : "
            }
        }
    }

    private fun registerForPushToken(context: Context) {
        try {
            Logger.log {
                "$tag registerForPushToken() : "
            }
            TokenRegistrationHandler.registerForPush(context)
        } catch (t: Throwable) {
            Logger.log(1, t) {
                "$tag registerForPushToken() : "
            }
        }
    }

    companion object GlobalFcmStateObserverCompanion {

        /**
         * Set once the global observer has been added to CoreNotifier; writes happen under the
         * companion's monitor.
         */
        private var registered = false

        fun setupGlobalObserver(context: Context) {
            Logger.log {
                "FCM_8.4.0_GlobalFcmStateObserverCompanion setupGlobalStateObserver(): "
            }
            // This is a quick exit without locking. The check is repeated inside the lock, so two
            // threads that both pass this point still add only one observer.
            if (registered) {
                return
            }

            synchronized(GlobalFcmStateObserverCompanion) {
                if (!registered) {
                    Logger.log {
                        "FCM_8.4.0_GlobalFcmStateObserverCompanion setupGlobalStateObserver(): setting up global core event listener"
                    }
                    CoreNotifier.addLifecycleObserver(GlobalFcmStateObserver(context))
                    registered = true
                }
            }
        }

        fun removeGlobalObserver() {
            Logger.log {
                "FCM_8.4.0_GlobalFcmStateObserverCompanion removeGlobalStateObserver(): "
            }
            synchronized(GlobalFcmStateObserverCompanion) {
                // Resetting the flag lets the next setupGlobalObserver call add a new observer;
                // this method does not itself call CoreNotifier.
                registered = false
            }
        }
    }
}
