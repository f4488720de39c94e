/*
 * Routes SDK notifications to per-instance managers looked up by SdkInstance (activity lifecycle,
 * tracking state, tracking events, user) and, for lifecycle events, to a global LifecycleHandler
 * when no instance is given. Most notify methods log through the instance's logger, then forward
 * their arguments unchanged. The add methods register observers with the matching manager.
 * Foreground, background and null-instance intent changes reach the global handler first, then
 * every instance in InstanceRegistry. clearInstance drops one instance's four managers by id and
 * clears the global handler only when asked.
 */
package app.notifier

import app.storage.InitialisationState
import tracking.TrackingController
import tracking.TrackingObserver
import lifecycle.ActivityLifecycleManager
import app.lifecycle.ActivityState
import lifecycle.LifecycleHandler
import app.lifecycle.LifecycleObserver
import user.UserManager
import app.user.state.UserObserver
import android.app.Activity
import android.content.Intent
import app.core.InstanceRegistry
import app.logger.Logger
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingStateNotifier
import database.DbAdapter
import model.Attribute
import model.Event
import model.SdkInstance
import session.Session
import state.SdkState

/**
 * Responsible for notifying various events to the required parties in the SDK
 */
internal object CoreNotifier {

    //region Activity Lifecycle Manager
    internal fun notifyActivityStateChange(
        state: ActivityState,
        activity: Activity,
        sdkInstance: SdkInstance? = null
    ) {
        // A null instance reaches only the global LifecycleHandler and no per-instance manager, so
        // reaching both needs one call with null and one per instance.
        if (sdkInstance == null) {
            Logger.log { "Core_Notifier notifyActivityStateChange() : " }
            LifecycleHandler.notifyActivityState(state, activity)
        } else {
            sdkInstance.logger.log { "Core_Notifier notifyActivityStateChange() : " }
            ActivityLifecycleManager.get(sdkInstance).notifyActivityState(state, activity)
        }
    }

    /**
     * Carries the Intent. sdkInstance has no default here: null reaches the global handler and
     * every instance's manager, an instance only that instance's manager.
     */
    internal fun notifyActivityIntentChange(
        state: ActivityState,
        intent: Intent,
        sdkInstance: SdkInstance?
    ) {
        if (sdkInstance == null) {
            Logger.log { "Core_Notifier notifyActivityStateChange() : " }
            LifecycleHandler.notifyActivityIntent(state, intent)
            // The loop runs after the global handler, so with two registered instances one intent
            // change is delivered three times: global first, then each instance in the registry
            // map's iteration order.
            InstanceRegistry.getAllInstances().values.forEach { ActivityLifecycleManager.get(it).notifyActivityIntent(state, intent) }
        } else {
            sdkInstance.logger.log { "Core_Notifier notifyActivityStateChange() : " }
            ActivityLifecycleManager.get(sdkInstance).notifyActivityIntent(state, intent)
        }
    }

    /**
     * Observers added here sit in the global handler and hear only calls made with a null
     * instance; addLifecycleObserverForInstance targets one instance's manager instead.
     */
    internal fun addLifecycleObserver(observer: LifecycleObserver) =
        LifecycleHandler.addObserver(observer)

    internal fun addLifecycleObserverForInstance(
        sdkInstance: SdkInstance,
        observer: LifecycleObserver
    ) =
        ActivityLifecycleManager.get(sdkInstance).addObserver(observer)

    //endregion

    //region SDK Tracking State Notifier

    internal fun addComponentObserver(sdkInstance: SdkInstance, observer: ComponentObserver) =
        SdkTrackingStateNotifier.get(sdkInstance).addObserver(observer)

    /**
     * Only this instance's component observers learn of the sync; other instances are not told.
     */
    internal fun notifyRemoteConfigSync(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "Core_Notifier notifySDKRemoteConfigSync() : " }
        SdkTrackingStateNotifier.get(sdkInstance).notifyRemoteConfigSynced()
    }

    /**
     * The transition goes to the current instance's notifier as given, with previousSdkInstance
     * and both adapters passed through untouched; this method does not reach the previous
     * instance's own notifier.
     */
    internal fun notifyStorageStateChanged(
        sdkInstance: SdkInstance,
        previousState: InitialisationState,
        currentState: InitialisationState,
        previousSdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        sdkInstance.logger.log { "Core_Notifier notifySDKStorageStateChanged() : " }
        SdkTrackingStateNotifier.get(sdkInstance)
            .notifyStorageStateChanged(
                previousState,
                currentState,
                previousSdkInstance,
                unEncryptedDbAdapter,
                encryptedDbAdapter
            )
    }

    /**
     * shouldRemoveGlobalInstance is only passed on to the tracking state notifier here; the global
     * handler itself is cleared by clearInstance, not by this call.
     */
    internal fun notifySdkDeInitialised(
        sdkInstance: SdkInstance,
        shouldRemoveGlobalInstance: Boolean
    ) {
        sdkInstance.logger.log { "Core_Notifier notifySdkDeInitialised() : " }
        SdkTrackingStateNotifier.get(sdkInstance)
            .notifySdkDeInitialised(shouldRemoveGlobalInstance)
    }

    internal fun notifySdkInitialised(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "Core_Notifier notifySdkInitialised() : " }
        SdkTrackingStateNotifier.get(sdkInstance).notifySdkInitialised()
    }

    internal fun notifySDKEnvironmentSwitched(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "Core_Notifier notifySDKEnvironmentSwitched() : " }
        SdkTrackingStateNotifier.get(sdkInstance).notifySdkEnvironmentSwitched()
    }

    //endregion

    //region SDK Event Tracking Manager

    internal fun addTrackingObserver(sdkInstance: SdkInstance, observer: TrackingObserver) =
        TrackingController.get(sdkInstance).addObserver(observer)

    //endregion

    //region User Manager
    internal fun notifyDataTrackingPreferenceChanged(
        sdkInstance: SdkInstance,
        enabled: Boolean
    ) {
        sdkInstance.logger.log { "Core_Notifier onDataTrackingPreferenceChanged() : $enabled" }
        // true maps to the opt-in callback and false to opt-out; a user disabling tracking
        // produces notifyDataTrackingOptedOut on this instance's notifier.
        if (enabled) {
            SdkTrackingStateNotifier.get(sdkInstance).notifyDataTrackingOptedIn()
        } else {
            SdkTrackingStateNotifier.get(sdkInstance).notifyDataTrackingOptedOut()
        }
    }

    /**
     * Each tracked event goes to this instance's TrackingController observers, and the event's
     * string form is written into the log line.
     */
    internal fun notifyEventTracked(sdkInstance: SdkInstance, event: Event) {
        sdkInstance.logger.log { "Core_Notifier onEventTracked() : Even: $event" }
        TrackingController.get(sdkInstance).notifyEventTracked(event)
    }

    /**
     * hasInstanceGotRemoved here and isStoragePurgeRequired below reach UserManager unchanged;
     * this object makes no decision on either flag.
     */
    internal fun notifyLogoutCompleted(sdkInstance: SdkInstance, hasInstanceGotRemoved: Boolean) {
        sdkInstance.logger.log { "Core_Notifier onLogoutCompleted() : " }
        UserManager.get(sdkInstance).notifyLogoutCompleted(hasInstanceGotRemoved)
    }

    internal fun notifyLogoutStarted(sdkInstance: SdkInstance, isStoragePurgeRequired: Boolean) {
        sdkInstance.logger.log { "Core_Notifier onLogoutStarted() : " }
        UserManager.get(sdkInstance).notifyLogoutStarted(isStoragePurgeRequired)
    }

    internal fun notifySdkStateChanged(sdkInstance: SdkInstance, state: SdkState) {
        sdkInstance.logger.log { "Core_Notifier onSdkChange() : $state" }
        // Each SdkState value has its own callback on the instance's tracking state notifier:
        // ENABLED calls notifySdkEnabled, DISABLED calls notifySdkDisabled.
        when (state) {
            SdkState.ENABLED -> {
                SdkTrackingStateNotifier.get(sdkInstance).notifySdkEnabled()
            }
            SdkState.DISABLED -> {
                SdkTrackingStateNotifier.get(sdkInstance).notifySdkDisabled()
            }
        }
    }

    /**
     * The default null means the global handler alone; notifyAppForeground calls this once with
     * null, then once for each registered instance.
     */
    internal fun notifyAppStarted(sdkInstance: SdkInstance? = null) {
        if (sdkInstance == null) {
            LifecycleHandler.notifyStarted()
        } else {
            ActivityLifecycleManager.get(sdkInstance).notifyStarted()
        }
    }

    /**
     * Uses the same rule as notifyAppStarted: a null instance means the global handler only.
     */
    internal fun notifyAppStopped(sdkInstance: SdkInstance? = null) {
        if (sdkInstance == null) {
            LifecycleHandler.notifyStopped()
        } else {
            ActivityLifecycleManager.get(sdkInstance).notifyStopped()
        }
    }

    /**
     * The app came to the foreground: the global handler and every instance's manager are told.
     */
    internal fun notifyAppForeground() {
        notifyAppStarted()
        // The registry is read when this line runs, so two registered instances give three start
        // notifications: global, then each instance in map iteration order.
        InstanceRegistry.getAllInstances().values.forEach { notifyAppStarted(it) }
    }

    /**
     * The app went to the background: the global handler and every instance's manager are told.
     */
    internal fun notifyAppBackground() {
        notifyAppStopped()
        // Same order as notifyAppForeground: the global handler first, then each registered
        // instance.
        InstanceRegistry.getAllInstances().values.forEach { notifyAppStopped(it) }
    }

    internal fun notifySessionChanged(sdkInstance: SdkInstance,
        session: Session
    ) {
        sdkInstance.logger.log { "Core_Notifier onSessionChanged() : Session: $session" }
        UserManager.get(sdkInstance).notifySessionChanged(session)
    }

    internal fun notifyUserAttributeTracked(
        sdkInstance: SdkInstance,
        attribute: Attribute
    ) {
        sdkInstance.logger.log { "Core_Notifier onUserAttributeTracked() : $attribute" }
        TrackingController.get(sdkInstance).notifyUserAttributeTracked(attribute)
    }

    internal fun notifyUserDeletionCompleted(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "Core_Notifier onUserDeletionCompleted() : " }
        UserManager.get(sdkInstance).notifyUserDeletionCompleted()
    }

    internal fun notifyUserDeletionStarted(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "Core_Notifier onUserDeletionStarted() : " }
        UserManager.get(sdkInstance).notifyUserDeletionStarted()
    }

    internal fun notifyUserIdentitySet(sdkInstance: SdkInstance, identities: Map<String, Any>, uid: String?) {
        sdkInstance.logger.log { "Core_Notifier onUserIdentitySet() : Identifiers: $identities" }
        UserManager.get(sdkInstance).notifyUserIdentitySet(identities, uid)
    }

    internal fun notifyUserIdentityChanged(
        sdkInstance: SdkInstance,
        identity: Map<String, Any>,
        previousIdentity: Map<String, Any>,
        uid: String?
    ) {
        // Both identity maps and the nullable uid go to UserManager untouched, and nothing is
        // logged before forwarding.
        UserManager.get(sdkInstance).notifyUserIdentityChanged(
            identity,
            previousIdentity,
            uid
        )
    }

    internal fun notifyUniqueIdChanged(
        sdkInstance: SdkInstance,
        uniqueId: String,
        identities: Map<String, Any>?
    ) {
        // identities may be null and is forwarded unchanged along with the new unique id.
        UserManager.get(sdkInstance).notifyUniqueIdChanged(uniqueId, identities)
    }

    internal fun addUserObserver(sdkInstance: SdkInstance, observer: UserObserver) =
        UserManager.get(sdkInstance).addObserver(observer)

    //endregion

    internal fun clearInstance(
        instanceId: String,
        shouldRemoveGlobalInstance: Boolean
    ) {
        Logger.log { "Core_Notifier clearInstance(): for $instanceId and shouldRemoveGlobalInstance: $shouldRemoveGlobalInstance" }
        // Drops this id's entry from each of the four per-instance registries: tracking, user,
        // activity lifecycle and tracking state.
        TrackingController.remove(instanceId)
        UserManager.remove(instanceId)
        ActivityLifecycleManager.remove(instanceId)
        SdkTrackingStateNotifier.remove(instanceId)

        // LifecycleHandler is one global object, so it is cleared only on request; clearing one of
        // two instances with false leaves the global lifecycle observers in place.
        if (shouldRemoveGlobalInstance) {
            LifecycleHandler.clear()
        }
    }

}
