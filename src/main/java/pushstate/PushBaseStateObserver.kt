/*
 * Reacts to SDK-wide events for one SdkInstance: the app coming to the foreground, user deletion
 * or unregistration, and SDK de-initialisation, storage changes and environment switches. The
 * companion builds one observer per instance id, registers it with CoreNotifier as a component,
 * lifecycle and user observer, and then runs the push database migration. Each onStateChange
 * overload logs the event, picks a branch from its state, and mostly routes the work through
 * runOnTaskHandler. runOnTaskHandler runs the work inline or hands it to the instance's task
 * handler, depending on the event's isEnabled flag. Exceptions thrown while a handler itself runs
 * are logged rather than passed back to the notifier.
 */
package pushstate

import android.content.Context
import task.TaskExecutionMode
import app.job.JobResult
import app.notifier.CoreNotifier
import app.push.notification.PushComponentProvider
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingStateData
import app.tracking.state.SdkTrackingState
import com.moengage.pushbase.internal.PushUtils
import core.storage.StorageUtils
import db.PushDatabaseMigrator
import tasks.SdkTask
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.user.state.UserObserver
import app.user.state.UserStateData
import app.user.state.UserStateType
import pushbase.migration.DatabaseMigrationHelper
import model.SdkInstance
import cache.InstanceCache
import app.foreground.AppLifecycleHandler

/**
 * Observes various states of the SDK.
 */
internal class PushBaseStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LifecycleObserver, ComponentObserver, UserObserver {

    /**
     * Prefix for every log line from the instance methods; the companion builds its own message
     * strings.
     */
    private val tag = "PushBase_9.7.0_PushBaseStateObserver"
    /**
     * Handles lifecycle events of the application.
     *
     * @param data The activity state data.
     */
    override fun onStateChange(data: ActivityStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }
            // Only APP_FOREGROUND is handled, and every other activity state falls to the empty
            // else.
            when (data.state) {
                ActivityState.APP_FOREGROUND -> {
                    // A new AppLifecycleHandler is made for each foreground event. When isEnabled
                    // is false it runs on the calling thread; otherwise it is submitted to the
                    // task handler as a runnable.
                    sdkInstance.runOnTaskHandler(data.isEnabled) {
                        AppLifecycleHandler(sdkInstance).handleForeground(context)
                    }
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onStateChange() : "
            }
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange(): data: $data"
            }
            // User states other than the three listed below are ignored.
            when (data.state) {
                // Both deletion states, unregistration and an environment switch all lead to the
                // same PushUtils.clearData call.
                UserStateType.USER_DELETION_STARTED, UserStateType.USER_DELETION_COMPLETED -> {
                    sdkInstance.runOnTaskHandler(data.isEnabled) {
                        PushUtils.clearData(context, sdkInstance)
                    }
                }

                UserStateType.USER_UN_REGISTERED -> {
                    sdkInstance.runOnTaskHandler(data.isEnabled) {
                        PushUtils.clearData(context, sdkInstance)
                    }
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onStateChange(): "
            }
        }
    }


    /**
     * Handles changes in the SDK state.
     *
     * @param data The SDK tracking state data.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange(): data: $data"
            }
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    sdkInstance.runOnTaskHandler(data.isEnabled) {
                        deInitialise(data)
                    }
                }

                SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                    // Unlike the other branches, this runs directly on the calling thread rather
                    // than through runOnTaskHandler. A fresh DatabaseMigrationHelper is passed for
                    // each change.
                    StorageUtils.handleStorageConfigurationChange(
                        context,
                        sdkInstance,
                        data,
                        tag,
                        DatabaseMigrationHelper()
                    )
                }

                // Shares the PushUtils.clearData call used for user deletion and unregistration.
                SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                    sdkInstance.runOnTaskHandler(data.isEnabled) {
                        PushUtils.clearData(context, sdkInstance)
                    }
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onStateChange(): "
            }
        }
    }

    /**
     * Runs inside the block queued for SDK_DE_INITIALISED, so its own try/catch is what logs
     * failures that happen after onStateChange has returned.
     */
    private fun deInitialise(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag deInitialise(): "
            }
            val shouldDeInitialiseGlobalInstance =
                data.payload.getBooleanOrNull("shouldDeInitialiseGlobalInstance")
            // The == true check makes a null result behave like false, so GlobalInstanceManager is
            // torn down only when the payload explicitly asks for it.
            if (shouldDeInitialiseGlobalInstance == true) {
                GlobalInstanceManager.deInitialise()
            }

            // Instance-scoped teardown follows the global step: the push component for this id is
            // cleared first, then the cached observer.
            PushComponentProvider.clearInstance(sdkInstance.instanceMeta.instanceId)

            // Resolves to the companion's deInitialise(String) overload, so this removes the
            // observer from the instance cache; nothing here unregisters it from CoreNotifier.
            deInitialise(sdkInstance.instanceMeta.instanceId)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deInitialise(): "
            }
        }
    }

    /**
     * Runs [block] right away, or hands it to the task handler when [runAsync] is set.
     */
    private inline fun SdkInstance.runOnTaskHandler(
        runAsync: Boolean,
        executionType: TaskExecutionMode = TaskExecutionMode.SUBMIT_RUNNABLE,
        jobMeta: JobResult = JobResult.Empty(),
        crossinline block: () -> Unit
    ) {
        // When runAsync is false the block runs inline, and executionType and jobMeta are ignored.
        if (!runAsync) {
            block()
            return
        }
        // Callers in this class pass only runAsync, so SUBMIT_RUNNABLE is the mode actually used.
        // The SUBMIT_ and EXECUTE_ modes choose between the task handler's submit and execute
        // calls.
        when (executionType) {
            TaskExecutionMode.SUBMIT_JOB -> {
                // SUBMIT_JOB and EXECUTE_JOB need jobMeta to be a JobResult.Job; the default
                // JobResult.Empty() would throw ClassCastException here.
                val job = jobMeta as JobResult.Job
                taskHandler.submit(SdkTask(job.tag, job.isSynchronous) { block() })
            }

            TaskExecutionMode.SUBMIT_RUNNABLE -> {
                taskHandler.submitRunnable { block() }
            }

            TaskExecutionMode.EXECUTE_JOB -> {
                val job = jobMeta as JobResult.Job
                taskHandler.execute(SdkTask(job.tag, job.isSynchronous) { block() })
            }

            TaskExecutionMode.EXECUTE_RUNNABLE -> {
                taskHandler.executeRunnable { block() }
            }
        }
    }

    /**
     * Companion object for PushBaseStateObserver that handles initialization and de-initialization.
     */
    internal companion object Factory {

        /**
         * Holds one observer per instance id. initialise adds entries through getOrCreate, and
         * deInitialise(String) removes them.
         */
        private val instanceManager = InstanceCache<PushBaseStateObserver>()

        
        /**
         * The start message is logged before the cache lookup, so it appears on every call, even
         * when an observer already exists for the id.
         */
        internal fun initialise(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log {
                getSetupStartMessage()
            }
            instanceManager.getOrCreate(sdkInstance.instanceMeta.instanceId) {
                setupStateObserver(context, sdkInstance)
            }
        }

        /**
         * Registers the observer as a component, lifecycle and user observer, in that order, then
         * calls migrateIfRequired. The migration runs synchronously inside the getOrCreate
         * factory, before the observer is returned to the cache.
         */
        private fun setupStateObserver(
            context: Context,
            sdkInstance: SdkInstance
        ): PushBaseStateObserver {
            val stateObserver = PushBaseStateObserver(context, sdkInstance)
            sdkInstance.logger.log {
                getSetupInstanceMessage(sdkInstance)
            }
            CoreNotifier.addComponentObserver(sdkInstance, stateObserver)
            CoreNotifier.addLifecycleObserverForInstance(sdkInstance, stateObserver)
            CoreNotifier.addUserObserver(sdkInstance, stateObserver)
            PushDatabaseMigrator.migrateIfRequired(context, sdkInstance)
            return stateObserver
        }

        private fun getSetupInstanceMessage(sdkInstance: SdkInstance): String =
            "PushBase_9.7.0_PushBaseStateObserverCompanion setupStateObserver() : setting up pushKit" +
                " event listener for instance ${sdkInstance.instanceMeta.instanceId}"

        /**
         * Removes only the cache entry for the id; the push component and the CoreNotifier
         * registrations are not touched here.
         */
        internal fun deInitialise(instanceId: String) {
            instanceManager.remove(instanceId)
        }

        private fun getSetupStartMessage(): String =
            "PushBase_9.7.0_PushBaseStateObserverCompanion setupStateObserver() : "
    }
}
