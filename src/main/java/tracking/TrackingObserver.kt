/*
 * Implemented to receive TrackingController's notices through onAction.
 */
package tracking

interface TrackingObserver {
    fun onAction(data: TrackingData)
}
