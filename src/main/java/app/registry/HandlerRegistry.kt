/*
 * Process-wide lookup of handlers by integer type, filled by registerHandler and read by
 * getHandler.
 */
package app.registry

import android.util.SparseArray
import app.handler.Handler

object HandlerRegistry {
    private val handlers: SparseArray<Handler> = SparseArray()

    fun registerHandler(handler: Handler) {
        // Registering a type that is already present replaces the earlier handler.
        handlers.append(handler.type, handler)
    }

    fun getHandler(type: Int): Handler? {
        // Returns null for an unregistered type.
        return handlers[type]
    }
}
