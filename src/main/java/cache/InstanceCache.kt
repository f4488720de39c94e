package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * One object per instance id, created on first use.
 */
class InstanceCache<T : Any> {
    private val entries = ConcurrentHashMap<String, T>()

    fun getOrCreate(key: String, create: () -> T): T = entries.getOrPut(key, create)

    fun remove(key: String) {
        entries.remove(key)
    }
}
