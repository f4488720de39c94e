package inapp

import android.content.Context
import app.testinapp.TestInAppEvent
import model.Event
import model.SdkInstance

/**
 * Starts the in-app work of an instance's triggers: the app open, a tracked event, a meta sync.
 */
internal class TriggerHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_10.2.0_TriggerHandler"

    /**
     * Loads the stored campaigns into the cache.
     */
    fun initialise() {
        InAppModule.getCache(sdkInstance).updateCache(InAppModule.campaignRepository(context, sdkInstance))
    }

    fun onAppOpen() {
        sdkInstance.taskHandler.execute(createFetchInAppMetaTask(context, sdkInstance))
    }

    /**
     * A tracked event joins a running test in-app session's events, and shows the campaign whose
     * trigger names it.
     */
    fun onEventTracked(event: Event) {
        sdkInstance.logger.log { "$tag onEventTracked() : ${event.name}" }
        val cache = InAppModule.getCache(sdkInstance)
        if (cache.sessionData != null) cache.addTestEvent(TestInAppEvent(event.name, event.attributes, event.time.toString()))
        val eligible = InAppModule.getController(sdkInstance).getEligibleTriggeredCampaigns(event.name)
        if (eligible.isNotEmpty()) sdkInstance.taskHandler.execute(createCheckAndShowTriggerBasedTask(context, sdkInstance, eligible))
    }

    /**
     * The cache is refreshed from storage after each meta sync.
     */
    fun onMetaSynced() = initialise()
}
