package inapp

import model.SdkInstance
import java.util.Observable

/**
 * Observable implementation class for In-App Feature
 *
 */
class InAppObservable : Observable() {

    /**
     * Event to update Observable
     *
     */
    @PublishedApi
    internal fun publish(sdkInstance: SdkInstance) {
        // Without setChanged(), notifyObservers() does nothing.
        setChanged()
        notifyObservers(sdkInstance)
    }
}
