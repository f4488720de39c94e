package app.notifier

import model.SdkInstance
import java.util.Collections

internal abstract class ObserverNotifier(
    internal val sdkInstance: SdkInstance,
    internal val tag: String
) {

    /**
     * A set, so adding an equal observer twice keeps one entry. Iteration must lock the set
     * itself, as notifyObservers does.
     */
    private val observers: MutableSet<Observer> = Collections.synchronizedSet(mutableSetOf())

    internal fun addObserver(observer: Observer) {
        try {
            sdkInstance.logger.log {"$tag addObserver(): "}
            observers.add(observer)
        } catch (th: Throwable) {
            sdkInstance.logger.log(1, th) { "$tag addObserver() : " }
        }
    }

    internal fun notifyObservers(data: DataPayload) {
        try {
            sdkInstance.logger.log {"$tag notifyObservers() : Notifying observers - $data"}
            // The lock is held across every callback, so addObserver from another thread waits
            // until all observers are notified.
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

    protected abstract fun notifyObserver(observer: Observer, data: DataPayload)
}
