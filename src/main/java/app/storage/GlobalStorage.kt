package app.storage

import cache.SharedCache

/**
 * Storage shared by all instances.
 */
object GlobalStorage {
    val sharedCache: SharedCache by lazy { SharedCache() }
}
