package app.lifecycle

import app.data.DataMap
import app.notifier.DataPayload

/**
 * What lifecycle observers are handed: the state, and the activity's or intent's data.
 */
class ActivityStateData(val state: ActivityState, shouldHandleAsync: Boolean, data: DataMap) :
    DataPayload(shouldHandleAsync, data) {

    override fun toString() = "ActivityStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
}
