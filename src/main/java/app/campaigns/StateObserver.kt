/*
 * Sends lifecycle, tracking-state and user-state notifications for one SDK instance on to the
 * campaigns module handler and the user identity handler. The companion keeps one observer per
 * instance id and registers it with CoreNotifier for all three kinds of events. De-initialisation
 * removes it from the companion's cache again. Each handler picks its work by the event's state.
 * The work runs on the caller's thread when the event's isEnabled is false, and goes to the
 * instance's task handler otherwise. Storage changes are the one exception and always run inline.
 */
package app.campaigns

import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.handler.CampaignsModuleHandler
import app.identity.UserIdentityHandler
import app.intent.ActivityIntentData
import campaigns.universallink.DatabaseMigrationHelper
import cache.InstanceCache
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingState
import app.tracking.state.SdkTrackingStateData
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import model.SdkInstance
import app.notifier.CoreNotifier
import core.storage.StorageUtils
import utils.Clock
import app.user.state.UserObserver
import app.user.state.UserStateType as UserState
import app.user.state.UserStateData

/**
 * One object serves as lifecycle, component and user observer, so all three event streams for an
 * instance share the same context and sdkInstance.
 */
internal class StateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LifecycleObserver, ComponentObserver, UserObserver {
    /**
     * Prefix for every log line written by instance methods; the companion writes its own literal
     * prefix instead.
     */
    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreStateObserver"

    /**
     * ACTIVITY_CREATED and ACTIVITY_ON_NEW_INTENT both end in processActivityIntent. Foreground
     * and background pass the application context to the campaigns handler for this instance. Any
     * other activity state is logged and ignored.
     */
    override fun onStateChange(data: ActivityStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : $data"
        }

        when (data.state) {
            ActivityState.ACTIVITY_CREATED -> {
                val runnable = {
                    sdkInstance.logger.log {
                        "$tag onStateChange() -> ACTIVITY_CREATED : $data"
                    }
                    processActivityIntent(data)
                }

                when {
                    // When isEnabled is false the work finishes before onStateChange returns.
                    // Otherwise it is handed to taskHandler and may still be pending after this
                    // method returns.
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            ActivityState.ACTIVITY_ON_NEW_INTENT -> {
                val runnable = {
                    sdkInstance.logger.log {
                        "$tag onStateChange() -> ACTIVITY_ON_NEW_INTENT : $data"
                    }
                    processActivityIntent(data)
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            ActivityState.APP_FOREGROUND -> {
                val runnable = {
                    val campaignsModuleHandler = CampaignsModuleHandler.getInstance(
                        sdkInstance
                    )
                    campaignsModuleHandler.onAppForeground(
                        context.applicationContext
                    )
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            ActivityState.APP_BACKGROUND -> {
                val runnable = {
                    val campaignsModuleHandler = CampaignsModuleHandler.getInstance(
                        sdkInstance
                    )
                    campaignsModuleHandler.onAppBackground(
                        context.applicationContext
                    )
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            else -> {}
        }
    }

    /**
     * Unlike the other two handlers, this log line omits the event data.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : "
        }

        when (data.state) {
            // Opting out of tracking and disabling the SDK both call clear() on the identity
            // handler, while an environment switch calls reset().
            SdkTrackingState.DATA_TRACKING_OPTED_OUT,
            SdkTrackingState.SDK_DISABLED -> {
                val runnable = {

                    // Update User Identity Handler state here
                    UserIdentityHandler.getInstance(sdkInstance, context).clear()
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            // Tear-down of this module goes through the same inline-or-submitted choice as the
            // other states.
            SdkTrackingState.SDK_DE_INITIALISED -> {
                val runnable = {
                    deInitialiseModule()
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                val runnable = {
                    // Clear UserIdentityHandler state and reset
                    UserIdentityHandler.getInstance(sdkInstance, context).reset()
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            // Runs synchronously whatever isEnabled is, and builds a new DatabaseMigrationHelper
            // on each storage change.
            SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                StorageUtils.handleStorageConfigurationChange(
                    context,
                    sdkInstance,
                    data,
                    tag,
                    DatabaseMigrationHelper()
                )
            }

            else -> {}
        }
    }

    /**
     * Deletion and logout reset identity state, unregistration clears it, and an identity update
     * passes on the earlier identities. Other user states are ignored.
     */
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : $data"
        }

        when (data.state) {
            UserState.USER_DELETION_STARTED,
            UserState.LOGOUT_STARTED -> {
                val runnable = {
                    // Clear UserIdentityHandler state and reset
                    UserIdentityHandler.getInstance(sdkInstance, context).reset()
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            UserState.USER_IDENTITY_UPDATED -> {
                val runnable = {
                    val previousIdentities = data.data["previousIdentities"]
                    UserIdentityHandler.getInstance(sdkInstance, context)
                        .onIdentitiesUpdated(previousIdentities ?: emptyMap())
                    UserIdentityHandler.getInstance(sdkInstance, context).setLastUpdated(Clock.currentMillis())
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            UserState.USER_UN_REGISTERED -> {
                val runnable = {
                    // Clear UserIdentityHandler state and reset
                    UserIdentityHandler.getInstance(sdkInstance, context).clear()
                }

                when {
                    data.isEnabled.not() -> {
                        runnable()
                    }

                    else -> sdkInstance.taskHandler.submit(runnable)
                }
            }

            else -> {}
        }
    }

    /**
     * The order is campaigns handler, then identity handler, then this observer's cache entry, all
     * keyed by the same instance id. Removing the entry lets a later setupStateObserver call build
     * a new observer for that id. Any Throwable is caught and logged at level 1. An error in an
     * earlier step therefore skips the steps after it.
     */
    private fun deInitialiseModule() {
        try {
            sdkInstance.logger.log {
                "$tag deInitialiseModule(): "
            }

            CampaignsModuleHandler.deInitialise(sdkInstance.instanceMeta.instanceId)
            UserIdentityHandler.deInitialise(sdkInstance.instanceMeta.instanceId)
            removeStateObserver(sdkInstance.instanceMeta.instanceId)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deInitialiseModule() : "
            }
        }
    }

    // Passes the activity's intent uri and extras on to the campaigns module handler
    private fun processActivityIntent(data: ActivityStateData) {
        // The casts are to nullable types, so a null uri or null extras is passed on as null. A
        // non-null value of any other type makes the cast throw.
        val intentData = ActivityIntentData(
            uri = data.data.getValue("activityIntentUri") as Uri?,
            extras = data.data.getValue("activityIntentExtras") as Bundle?
        )

        CampaignsModuleHandler.getInstance(sdkInstance).handleActivityIntent(context, intentData)
    }

    companion object {
        /**
         * Shared by every SDK instance in the process and keyed by instance id.
         */
        private val instanceManager = InstanceCache<StateObserver>()

        /**
         * Only drops the cached entry; it does not touch the CoreNotifier registrations.
         */
        fun removeStateObserver(instanceId: String) {
            instanceManager.remove(instanceId)
        }

        /**
         * Registration with CoreNotifier happens only inside the creation block. It therefore
         * takes place when getOrCreate builds a new entry for this instance id, not each time this
         * method is called.
         */
        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log {
                "CAMPAIGNS_CORE_1.6.0_CampaignsCoreStateObserverCompanion setupStateObserver() : "
            }

            instanceManager.getOrCreate(sdkInstance.instanceMeta.instanceId) {
                // Create the StateObserver instance
                val observer = StateObserver(context, sdkInstance)

                sdkInstance.logger.log {
                    "CAMPAIGNS_CORE_1.6.0_CampaignsCoreStateObserverCompanion setupStateObserver() : " +
                        "setting up campaigns core event listener for instance " +
                        sdkInstance.instanceMeta.instanceId
                }

                // Register the observer to the CoreNotifier
                CoreNotifier.addLifecycleObserverForInstance(
                    sdkInstance,
                    observer
                )
                // The same observer object is registered for user events and then component
                // events, matching the three interfaces the class implements.
                CoreNotifier.addUserObserver(
                    sdkInstance,
                    observer
                )

                CoreNotifier.addComponentObserver(
                    sdkInstance,
                    observer
                )
                // The observer returned here becomes the value cached under the instance id.
                return@getOrCreate observer
            }
        }
    }
}
