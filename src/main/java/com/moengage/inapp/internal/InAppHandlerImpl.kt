/*
 * Connects the in-app module to the core SDK. setup stores the context and adds the observers, and
 * processPushPayload turns a push that carries a test in-app campaign id into a fresh test
 * session.
 */
package com.moengage.inapp.internal

import android.content.Context
import android.os.Bundle
import app.inapp.loader.InAppHandler
import app.testinapp.TestInAppCampaignData
import app.notifier.CoreNotifier
import attributes.CampaignAttributes
import inapp.ActivityStateHolder
import inapp.InAppModule
import inapp.createTestInAppSessionStartTask
import inapp.createTestInAppSessionTerminationTask
import inapp2.InAppStateObserver
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.SdkInstance
import model.SessionTerminationMeta

/**
 * The in-app module's entry, loaded by [app.inapp.loader.InAppHandlerLoader].
 */
class InAppHandlerImpl : InAppHandler {

    /**
     * The application context is kept, so an activity passed in is not retained by the module.
     */
    override fun setup(context: Context, sdkInstance: SdkInstance) {
        InAppModule.context = context.applicationContext
        CoreNotifier.addLifecycleObserver(ActivityStateHolder)
        InAppStateObserver.setupStateObserver(context.applicationContext, sdkInstance)
    }

    /**
     * A push that names a test in-app starts its session, after ending the one running; the push's
     * other string values are the session's attributes.
     */
    override fun processPushPayload(context: Context, sdkInstance: SdkInstance, pushPayload: Bundle) {
        // Pushes without the campaign-id key are ignored.
        val campaignId = pushPayload.getString("test_inapp_campaign_id") ?: return
        // Each other key with a string value becomes an attribute: test_inapp_campaign_id=c1 with
        // screen=home gives {screen: "home"}. Values that are not strings read as null from
        // getString and are dropped.
        val attributes = pushPayload.keySet().filter { it != "test_inapp_campaign_id" }
            .mapNotNull { key -> pushPayload.getString(key)?.let { key to JsonPrimitive(it) } }.toMap()
        sdkInstance.taskHandler.execute(createTestInAppSessionTerminationTask(context, sdkInstance, SessionTerminationMeta("new test session")))
        // The session is marked as a test campaign, with a zero delay and the version string "2".
        sdkInstance.taskHandler.execute(
            createTestInAppSessionStartTask(
                context, sdkInstance, TestInAppCampaignData(campaignId, true, 0, "2"), CampaignAttributes(JsonObject(attributes))
            )
        )
    }
}
