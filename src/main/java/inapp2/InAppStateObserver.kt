/*
 * Routes SDK-wide notifications for one SdkInstance to in-app components, covering user state
 * changes, activity foreground and background, tracked events and SDK tracking state. The in-app
 * controller, trigger handler and repository all come from InAppModule. Almost every branch wraps
 * its work in a Runnable and runs it on the calling thread when data.isAsync is false, or hands it
 * to sdkInstance.taskHandler otherwise. The companion keeps observers in an InstanceCache keyed by
 * instance id, and its factory registers each new observer with CoreNotifier for all four
 * notification streams. SDK de-initialisation removes the entry from that cache.
 */
package inapp2

import android.content.Context
import inapp.cache.InAppGlobalCache
import inapp.InAppModule
import json.emptyJsonObject
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import model.Event
import model.SdkInstance
import model.StateChangeReason
import app.notifier.CoreNotifier
import persistence.InAppDatabaseMigrationHelper
import cache.InstanceCache
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingState
import app.tracking.state.SdkTrackingStateData
import session.SessionChangeHandler
import core.storage.StorageUtils
import tasks.SdkTask
import tracking.TrackingData
import tracking.TrackingEventType
import tracking.TrackingObserver
import app.user.state.UserObserver
import app.user.state.UserStateType as UserState
import app.user.state.UserStateData

/**
 * Implements four observer interfaces so that one object, created per instance through the
 * companion, receives user, lifecycle, component and tracking callbacks for the same SdkInstance.
 */
internal class InAppStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : LifecycleObserver, UserObserver, ComponentObserver, TrackingObserver {

    /**
     * Prefix for every log message built below; it is also passed to StorageUtils when storage
     * configuration changes.
     */
    private val logTag = "InApp_10.2.0_InAppStateObserver"

    /**
     * This handler has no surrounding try/catch, so an exception thrown by a job run on the
     * calling thread propagates to whoever delivered the state change.
     */
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log { stateChangeDataMessage(data) }

        when (data.state) {
            // Three identity states share one path; the async form wraps the job in an SdkTask
            // named "SYNC_IN_APP_META_TASK" and passes it to execute, not submitRunnable.
            UserState.USER_IDENTITY_SET, UserState.USER_UNIQUE_ID_SET, UserState.USER_IDENTITY_UPDATED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).onUserIdentityChanged(context, data)
                }
                // With isAsync false, onUserIdentityChanged finishes before onStateChange returns;
                // with true, it runs later on the task handler.
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.execute(SdkTask("SYNC_IN_APP_META_TASK", false, job))
            }

            UserState.LOGOUT_STARTED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).onLogoutStarted(context)
                }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
            }

            // Unlike the other user states, logout completion always runs on the calling thread,
            // whatever isAsync says.
            UserState.LOGOUT_COMPLETED -> {
                InAppModule.getControllerForInstance(sdkInstance).onLogoutComplete(context, data)
            }

            // A new SessionChangeHandler is created for every session change; the async form goes
            // through submit with a task named "HANDLE_SESSION_CHANGE_TASK".
            UserState.SESSION_CHANGED -> {
                val job = Runnable { SessionChangeHandler().onSessionChanged(context, sdkInstance, data) }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submit(SdkTask("HANDLE_SESSION_CHANGE_TASK", false, job))
            }

            // Deletion start prepares for the clear and deletion completion resets state, both
            // tagged with StateChangeReason.DELETE_USER.
            UserState.USER_DELETION_STARTED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).prepareForDataClear(context, sdkInstance, StateChangeReason.DELETE_USER)
                }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
            }

            UserState.USER_DELETION_COMPLETED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).resetState(context, sdkInstance, StateChangeReason.DELETE_USER)
                }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
            }

            // Both calls sit in one job, so the controller is told about unregistration before
            // repository data is cleared, on either thread.
            UserState.USER_UN_REGISTRATION_STARTED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).onUnregistrationStarted(context, sdkInstance)
                    InAppModule.getRepositoryForInstance(sdkInstance).clearData(context)
                }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
            }

            // The reset after unregistration uses UNREGISTER_USER as its reason, so the controller
            // can tell it apart from a user deletion.
            UserState.USER_UN_REGISTERED -> {
                val job = Runnable {
                    InAppModule.getControllerForInstance(sdkInstance).resetState(context, sdkInstance, StateChangeReason.UNREGISTER_USER)
                }
                if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
            }

            else -> {}
        }
    }

    override fun onStateChange(data: ActivityStateData) {
        try {
            sdkInstance.logger.log { stateChangeMessage(data) }

            when (data.state) {
                // Only onAppOpen follows isAsync; onAppForeground is always called on the calling
                // thread right after, so when isAsync is true it can run before onAppOpen does.
                ActivityState.APP_FOREGROUND -> {
                    val job = Runnable { InAppModule.getTriggerHandlerForInstance(context, sdkInstance).onAppOpen() }
                    if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)

                    InAppModule.getControllerForInstance(sdkInstance).onAppForeground(context)
                }

                ActivityState.APP_BACKGROUND -> {
                    val job = Runnable { InAppModule.getControllerForInstance(sdkInstance).onAppBackground(context) }
                    if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
                }

                else -> {}
            }

        } catch ( e: Throwable ) {
            // This catch covers work done on the calling thread only; a job handed to taskHandler
            // runs outside this try block.
            sdkInstance.logger.log(1, e) { stateChangeFailureMessage() }
        }
    }

    /**
     * Only EVENT_TRACKED is acted on; every other action is logged and ignored.
     */
    override fun onAction(data: TrackingData) {
        try {
            sdkInstance.logger.log { actionDataMessage(data) }
            when (data.action) {
                TrackingEventType.EVENT_TRACKED -> {
                    val job = Runnable {
                        // The inner try is needed because an async job runs outside the outer try,
                        // so its failures would otherwise go unlogged here.
                        try {
                            // Module status is read when the job runs, not when the action
                            // arrives, so an async job sees the config current at execution time.
                            if (!sdkInstance.remoteConfig.moduleStatus.isInAppEnabled) {
                                sdkInstance.logger.log { moduleDisabledMessage() }
                            } else {
                                // A missing event name throws IllegalArgumentException, which is
                                // logged below and drops the event; for payload {"eventName":"x"},
                                // the other fields default to give Event("x", {}, "{}", -1).
                                val eventName = requireNotNull(data.payload.getString("eventName")) { "Event name as null not eligible for evaluation" }
                                val attributes = data.payload.getJsonObject("eventAttributes", emptyJsonObject())
                                val date = data.payload.getJsonObject("datapoint", emptyJsonObject()).toString()
                                val eventTime = data.payload.getLong("time", -1L)

                                val event = Event(eventName, attributes, date, eventTime)
                                InAppModule.getTriggerHandlerForInstance(
                                    context,
                                    sdkInstance
                                ).onEventTracked(event)
                            }
                        } catch (e:Throwable) {
                            sdkInstance.logger.log(1, e) { actionFailureMessage() }
                        }
                    }
                    if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
                }

                else -> {}
            }
        } catch ( e: Throwable ) {
            sdkInstance.logger.log(1, e) { actionFailureMessage() }
        }
    }

    /**
     * Dispatches SDK lifecycle states; init and de-init go to the public helpers below, which also
     * handle their own async choice.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { sdkStateDataMessage(data) }

            when (data.state) {
                SdkTrackingState.SDK_INITIALISED -> {
                    handleSdkInit(data)
                }

                SdkTrackingState.SDK_DE_INITIALISED -> {
                    handleSdkDeInit(data)
                }

                // Storage changes are always handled on the calling thread, with a fresh
                // InAppDatabaseMigrationHelper for each change.
                SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                    StorageUtils.handleStorageConfigurationChange(context, sdkInstance, data, logTag, InAppDatabaseMigrationHelper())
                }

                SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                    val job = Runnable {
                        InAppModule.getControllerForInstance(sdkInstance)
                            .resetState(context, sdkInstance, StateChangeReason.ENVIRONMENT_SWITCH)
                    }
                    // Runs on the calling thread unless the state data asks for background execution
                    if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { sdkStateFailureMessage() }
        }
    }

    /**
     * Initialises the trigger handler before notifying the controller; if initialise throws,
     * onSdkInitialised is skipped and the error is only logged.
     */
    fun handleSdkInit(data: SdkTrackingStateData) {
        sdkInstance.logger.log { initMessage() }

        val job = Runnable {
            try {
                InAppModule.getTriggerHandlerForInstance(context, sdkInstance).initialise()
                InAppModule.getControllerForInstance(sdkInstance).onSdkInitialised(context)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { sdkStateInitFailureMessage() }
            }
        }
        if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
    }

    /**
     * Tears down this instance's in-app state and drops this observer from the companion registry.
     */
    fun handleSdkDeInit(data: SdkTrackingStateData) {
        sdkInstance.logger.log { deInitMessage() }
        val job = Runnable {
            try {
                // Global cache and components are cleared only when the payload flag is true; a
                // missing flag defaults to false and leaves them untouched.
                if (data.payload.getBoolean("shouldDeInitialiseGlobalInstance", false)) {
                    InAppGlobalCache.clear()
                    GlobalComponents.reset()
                }
                // The module instance is cleared before the registry entry is removed; both use
                // the same instance id.
                InAppModule.clearInstance(sdkInstance.instanceMeta.instanceId)
                removeInstance(sdkInstance.instanceMeta.instanceId)
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { deInitFailureMessage() }
            }
        }
        if (!data.isAsync) job.run() else sdkInstance.taskHandler.submitRunnable(job)
    }

    /**
     * These builders are called inside the logger's lambdas, so each string is produced only when
     * the logger invokes that lambda.
     */
    private fun stateChangeFailureMessage() = "$logTag onStateChange() : "

    private fun stateChangeDataMessage(data: UserStateData) = "$logTag onStateChange(): data: $data"

    private fun actionDataMessage(data: TrackingData) = "$logTag onAction() : $data"

    private fun stateChangeMessage(data: ActivityStateData) = "$logTag onStateChange() : $data"

    private fun actionFailureMessage(): String = "$logTag onAction() : "

    private fun moduleDisabledMessage(): String = "$logTag onAction() : InApp module not enabled"

    private fun sdkStateDataMessage(data: SdkTrackingStateData) = "$logTag onStateChange(): data: $data"

    private fun sdkStateFailureMessage() = "$logTag onStateChange(): "

    private fun sdkStateInitFailureMessage(): String = "$logTag onSdkInitialised(): "

    private fun deInitFailureMessage(): String = "$logTag onSdkDeInitialised() : "

    private fun deInitMessage(): String = "$logTag onSdkDeInitialised(): "

    private fun initMessage(): String = "$logTag onSdkInitialised(): "

    companion object {
        /**
         * Holds observers keyed by instance id; removeInstance deletes from it during SDK
         * de-initialisation.
         */
        private var instanceRegistry = InstanceCache<InAppStateObserver>()
        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log { setupStateObserverMessage() }

            // createObserver is passed as the factory, so the CoreNotifier registrations happen
            // only when getOrCreate invokes it for this id.
            instanceRegistry.getOrCreate(sdkInstance.instanceMeta.instanceId) { createObserver(context, sdkInstance) }
        }

        fun removeInstance(instanceId:String) {
            instanceRegistry.remove(instanceId)
        }

        /**
         * Registers the new observer on four CoreNotifier lists: lifecycle, user, component and
         * tracking, matching the four interfaces the class implements.
         */
        private fun createObserver(context: Context, sdkInstance: SdkInstance): InAppStateObserver {
            val instance = InAppStateObserver(context, sdkInstance)
            sdkInstance.logger.log { setupLogMessage(sdkInstance) }
            CoreNotifier.addLifecycleObserverForInstance(sdkInstance, instance)
            CoreNotifier.addUserObserver(sdkInstance, instance)
            CoreNotifier.addComponentObserver(sdkInstance, instance)
            CoreNotifier.addTrackingObserver(sdkInstance, instance)
            return instance
        }

        private fun setupStateObserverMessage() = "InApp_10.2.0_InAppStateObserverCompanion setupStateObserver() : "

        private fun setupLogMessage(sdkInstance: SdkInstance): String {
            return "InApp_10.2.0_InAppStateObserverCompanion setupStateObserver() : setting up core event listener for instance " + sdkInstance.instanceMeta.instanceId
        }
    }
}
