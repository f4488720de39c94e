/*
 * Turns a tracked event into a JSON data point and writes it, possibly encrypted, as a DATAPOINTS
 * row, then passes it to CoreNotifier. ModuleFactory builds a new EventHandler on every call.
 */
package tracking

import android.content.ContentValues
import android.content.Context
import app.notifier.CoreNotifier
import core.storage.StorageFactory
import core.storage.StorageUtils
import events.EventProperties
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import model.Event
import model.SdkInstance
import utils.Clock

/**
 * Stores a tracked event as a data point of the instance and tells the tracking observers.
 */
internal class EventHandler(private val sdkInstance: SdkInstance) {

    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        // One reading serves as the data point's time, the row's gtime and the Event's time, so
        // all three agree.
        val time = Clock.currentMillis()
        val attributes = properties.toJson()
        val datapoint = buildJsonObject {
            put("name", JsonPrimitive(eventName))
            put("attributes", attributes)
            put("time", JsonPrimitive(time))
            put("nonInteractive", JsonPrimitive(properties.isNonInteractive))
        }.toString()
        StorageFactory.getInstanceComponents(context, sdkInstance).getDbAdapter().insert(
            "DATAPOINTS",
            ContentValues().apply {
                put("gtime", time)
                // Only details goes through encryption; gtime is stored as the plain millisecond
                // value.
                put("details", StorageUtils.encryptIfEnabled(context, sdkInstance, datapoint))
            }
        )
        // The notice comes after the insert and carries the plain JSON, not the stored text.
        CoreNotifier.notifyEventTracked(sdkInstance, Event(eventName, attributes, datapoint, time))
    }
}

internal object ModuleFactory {
    fun getEventHandler(sdkInstance: SdkInstance): EventHandler = EventHandler(sdkInstance)
}
