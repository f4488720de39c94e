package app.notifier

import app.data.DataMap

/**
 * Both values are fixed at construction. Subclasses decide what enabled signals to observers.
 */
abstract class DataPayload(val shouldHandleAsync: Boolean, val data: DataMap) {
    val isAsync: Boolean get() = shouldHandleAsync
    val isEnabled: Boolean get() = shouldHandleAsync
    val payload: DataMap get() = data
    val attributes: DataMap get() = data
}
