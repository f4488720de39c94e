package inapp

import android.content.Context
import util.JsonDataBuilder
import app.inapp.model.NortaVanEventsPayload
import app.inapp.model.NortaVanMetaData
import app.nortavan.NortaVanBatch
import app.nortavan.NortaVanCampaignData
import app.nortavan.NortaVanEvent
import app.state.AppState
import attributes.CampaignAttributes
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray
import model.SdkInstance
import model.SessionTerminationMeta
import session.SessionInfo
import utils.Clock
import app.utils.JsonProvider

/**
 * A test in-app session: its campaign is shown, and its attributes and events go to the backend
 * in batches until it ends.
 */
internal class NortaVanManager(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_10.2.0_NortaVanManager"

    private val cache get() = InAppModule.getCache(sdkInstance)

    fun startNortaVanSession(context: Context, campaignData: NortaVanCampaignData, campaignAttributes: CampaignAttributes) {
        sdkInstance.logger.log { "$tag startNortaVanSession() : ${campaignData.campaignId}" }
        cache.sessionData = SessionInfo(campaignData, campaignAttributes, Clock.currentMillis())
        scheduleShowNortaVan(context, sdkInstance, campaignData.campaignId)
    }

    /**
     * The session's events so far, sent as one batch; they are dropped once the backend accepts
     * them.
     */
    fun syncNortaVanEvents(context: Context) {
        val session = cache.sessionData ?: return
        val events = cache.testEvents.toList()
        if (events.isEmpty()) return
        val batch = NortaVanBatch(session.campaignData.campaignId, session.attributes.attributes, events)
        val json = JsonProvider.json()
        val payload = NortaVanEventsPayload(
            batch.campaignId,
            batch.campaignAttributes,
            json.encodeToJsonElement(ListSerializer(NortaVanEvent.serializer()), batch.events).jsonArray,
            batch.campaignPath,
            JsonDataBuilder().putString("app_id", sdkInstance.instanceMeta.instanceId).build(),
            NortaVanMetaData(if (AppState.isAppForeground) "foreground" else "background", Clock.currentISOTime())
        )
        if (InAppModule.campaignRepository(context, sdkInstance).sendTestEvents(json.encodeToJsonElement(NortaVanEventsPayload.serializer(), payload) as kotlinx.serialization.json.JsonObject)) {
            cache.testEvents.removeAll(events)
        }
    }

    /**
     * The session ends: what is left of its events is sent, then it is dropped.
     */
    fun onSessionTerminated(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        sdkInstance.logger.log { "$tag onSessionTerminated() : ${sessionTerminationMeta.reason}" }
        syncNortaVanEvents(context)
        cache.sessionData = null
        cache.clearTestEvents()
    }
}
