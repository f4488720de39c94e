package app.notifier

import app.data.DataMap

/**
 * Both values are fixed at construction. shouldHandleAsync, read also as isAsync and isEnabled,
 * tells observers to do their work off the calling thread; data, read also as payload and
 * attributes, carries the values.
 */
abstract class DataPayload(val shouldHandleAsync: Boolean, val data: DataMap) {
    val isAsync: Boolean get() = shouldHandleAsync
    val isEnabled: Boolean get() = shouldHandleAsync
    val payload: DataMap get() = data
    val attributes: DataMap get() = data
}
