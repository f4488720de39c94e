/*
 * Publishes SDK lifecycle and tracking-state changes to ComponentObserver instances. Each notify
 * method wraps one SdkTrackingState, an async flag and a small data map in an SdkTrackingStateData
 * and hands it to notifyObservers from ObserverNotifier. The overridden notifyObserver forwards a
 * payload to the observer's onStateChange. Notifiers are obtained through the companion's cache,
 * keyed by instance id, and are dropped from it with remove.
 */
package app.tracking.state

import cache.InstanceCache
import app.data.buildDataMap
import app.data.emptyDataMap
import database.DbAdapter
import model.SdkInstance
import app.notifier.ObserverNotifier
import app.storage.InitialisationState

internal class SdkTrackingStateNotifier(sdkInstance: SdkInstance) :
    ObserverNotifier<ComponentObserver, SdkTrackingStateData>(sdkInstance, "Core_SdkTrackingStateNotifier") {

    fun notifySdkInitialised() {
        // The instance id is sent under the key "workspaceId", the same key notifySdkDeInitialised
        // uses.
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_INITIALISED,
            shouldHandleAsync = false,
            data = buildDataMap { put("workspaceId", sdkInstance.instanceMeta.instanceId) }
        )
        notifyObservers(data)
    }

    /**
     * This and the next four notifiers carry an empty data map, so the state is the only field
     * that tells them apart.
     */
    fun notifySdkEnabled() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_ENABLED,
            shouldHandleAsync = false,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    fun notifySdkDisabled() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_DISABLED,
            shouldHandleAsync = false,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    fun notifyDataTrackingOptedIn() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.DATA_TRACKING_OPTED_IN,
            shouldHandleAsync = false,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    fun notifyDataTrackingOptedOut() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.DATA_TRACKING_OPTED_OUT,
            shouldHandleAsync = false,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    fun notifySdkEnvironmentSwitched() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_ENVIRONMENT_SWITCHED,
            shouldHandleAsync = false,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    fun notifyRemoteConfigSynced() {
        // This is the only notification built with shouldHandleAsync set to true; every other one
        // here passes false.
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_REMOTE_CONFIG_SYNCED,
            shouldHandleAsync = true,
            data = emptyDataMap()
        )
        notifyObservers(data)
    }

    /**
     * Storage states are sent as their enum names, while the previous SdkInstance and both
     * DbAdapter objects are put in the map as objects. The parameters list the unencrypted adapter
     * first, the reverse of the map insertion order, so callers must match arguments by role
     * rather than by position.
     */
    fun notifyStorageStateChanged(
        previousState: InitialisationState,
        currentState: InitialisationState,
        previousSdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_STORAGE_STATE_CHANGED,
            shouldHandleAsync = false,
            data = buildDataMap {
                put("previousStorageEncryptionState", previousState.name)
                put("currentStorageEncryptionState", currentState.name)
                put("previousStorageSdkInstance", previousSdkInstance)
                put("encryptedDBAdapter", encryptedDbAdapter)
                put("unEncryptedDBAdapter", unEncryptedDbAdapter)
            }
        )
        notifyObservers(data)
    }

    /**
     * Notify observers when the SDK has been de-initialised.
     *
     * @param shouldDeInitialiseGlobalInstance a flag indicating whether to de-initialize the global SDK instance.
     */
    fun notifySdkDeInitialised(shouldDeInitialiseGlobalInstance: Boolean) {
        // Unlike the other notifications, this payload includes a Boolean, stored under
        // "shouldDeInitialiseGlobalInstance", next to the workspace id.
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_DE_INITIALISED,
            shouldHandleAsync = false,
            data = buildDataMap {
                put("shouldDeInitialiseGlobalInstance", shouldDeInitialiseGlobalInstance)
                put("workspaceId", sdkInstance.instanceMeta.instanceId)
            }
        )
        notifyObservers(data)
    }

    /**
     * Overrides the ObserverNotifier hook and forwards the payload unchanged to onStateChange.
     */
    override fun notifyObserver(observer: ComponentObserver, data: SdkTrackingStateData) {
        observer.onStateChange(data)
    }

    companion object {
        private val instanceCache = InstanceCache<SdkTrackingStateNotifier>()

        fun get(sdkInstance: SdkInstance): SdkTrackingStateNotifier {
            // The key is instanceMeta.instanceId, and the lambda supplies a notifier bound to this
            // sdkInstance for that key.
            return instanceCache.getOrCreate(sdkInstance.instanceMeta.instanceId) { SdkTrackingStateNotifier(sdkInstance) }
        }

        /**
         * instanceId must be the workspaceId used as the key in get, or no cached notifier
         * matches.
         */
        fun remove(instanceId: String) {
            instanceCache.remove(instanceId)
        }
    }
}
