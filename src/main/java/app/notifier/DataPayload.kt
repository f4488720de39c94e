package app.notifier

import datamap.DataMap

/**
 * Both values are fixed at construction. Subclasses decide what enabled signals to observers.
 */
abstract class DataPayload(val enabled: Boolean, val data: DataMap)
