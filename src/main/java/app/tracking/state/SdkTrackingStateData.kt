package app.tracking.state

import app.data.DataMap
import app.notifier.DataPayload

/**
 * Class to transfer payload with [SdkTrackingStateNotifier]
 * Use [SdkTrackingStateNotifier] to observe any of the state changes
 */
internal class SdkTrackingStateData(
    val state: SdkTrackingState,
    shouldHandleAsync: Boolean,
    data: DataMap
) : DataPayload(shouldHandleAsync = shouldHandleAsync, data = data) {

    /**
     * Lists the inherited flag and payload so logs show how each state was delivered.
     */
    override fun toString(): String {
        return "SdkTrackingStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
