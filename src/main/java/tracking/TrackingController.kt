/*
 * Keeps one controller per instance id and turns tracked events and user attributes into
 * TrackingData for that instance's TrackingObservers. The notifyObserver override hands each
 * observer its data through onAction, and every notice is flagged shouldHandleAsync = true. remove
 * drops the cached controller, so the next get builds a new one.
 */
package tracking

import app.data.DataMap
import app.data.buildDataMap
import app.notifier.ObserverNotifier
import cache.InstanceCache
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import model.Attribute
import model.Event
import model.SdkInstance

/**
 * Tells an instance's observers of the events and user attributes it tracks.
 */
internal class TrackingController(sdkInstance: SdkInstance) :
    ObserverNotifier<TrackingObserver, TrackingData>(sdkInstance, "Core_TrackingController") {

    private fun notify(action: TrackingEventType, data: DataMap) =
        notifyObservers(TrackingData(action, shouldHandleAsync = true, data = data))

    /**
     * jsonObject throws when the parsed datapoint is not a JSON object, so an Event must carry
     * object JSON text.
     */
    fun notifyEventTracked(event: Event) = notify(TrackingEventType.EVENT_TRACKED, buildDataMap {
        put("eventName", event.name)
        put("eventAttributes", event.attributes)
        // Observers read the data point as a JSON object
        put("datapoint", Json.parseToJsonElement(event.datapoint).jsonObject)
        put("time", event.time)
    })

    fun notifyUserAttributeTracked(attribute: Attribute) =
        notify(TrackingEventType.USER_ATTRIBUTE_TRACKED, buildDataMap {
            put("name", attribute.name)
            put("value", attribute.value)
        })

    override fun notifyObserver(observer: TrackingObserver, data: TrackingData) {
        observer.onAction(data)
    }

    companion object {
        private val instanceCache = InstanceCache<TrackingController>()

        fun get(sdkInstance: SdkInstance): TrackingController =
            instanceCache.getOrCreate(sdkInstance.instanceMeta.instanceId) { TrackingController(sdkInstance) }

        fun remove(instanceId: String) = instanceCache.remove(instanceId)
    }
}
