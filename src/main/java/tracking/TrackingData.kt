/*
 * Pairs a TrackingEventType with the async flag and data map; toString prints all three.
 */
package tracking

import app.data.DataMap
import app.notifier.DataPayload

/**
 * What [TrackingController] hands its observers.
 */
class TrackingData(val action: TrackingEventType, shouldHandleAsync: Boolean, data: DataMap) :
    DataPayload(shouldHandleAsync, data) {

    override fun toString() = "TrackingData(action=$action, shouldHandleAsync=$shouldHandleAsync, data=$data)"
}
