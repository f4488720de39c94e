/*
 * Base for per-instance notifiers: a subclass defines how one observer takes a payload, and this
 * class keeps a synchronized set of observers. Adding an observer that is already present leaves
 * the set unchanged. A failing observer is logged and skipped so the rest still run.
 */
package app.notifier

import model.SdkInstance
import java.util.Collections

internal abstract class ObserverNotifier<O, D : DataPayload>(
    internal val sdkInstance: SdkInstance,
    internal val tag: String
) {

    private val observers: MutableSet<O> = Collections.synchronizedSet(mutableSetOf())

    internal fun addObserver(observer: O) {
        try {
            sdkInstance.logger.log {"$tag addObserver(): "}
            observers.add(observer)
        } catch (th: Throwable) {
            sdkInstance.logger.log(1, th) { "$tag addObserver() : " }
        }
    }

    internal fun notifyObservers(data: D) {
        try {
            sdkInstance.logger.log {"$tag notifyObservers() : Notifying observers - $data"}
            // Iterating a synchronizedSet needs a manual lock on the set itself; without it a
            // concurrent addObserver could break the loop.
            synchronized (observers) {
                observers.forEach { observer ->
                    try {
                        notifyObserver(observer, data)
                    } catch (th: Throwable) {
                        sdkInstance.logger.log(
                            1,
                            th
                        ) { "$tag notifyObservers() : " }
                    }
                }
            }
        } catch (th: Throwable) {
            sdkInstance.logger.log(1, th) { "$tag notifyObservers() : "}
        }
    }

    protected abstract fun notifyObserver(observer: O, data: D)
}
