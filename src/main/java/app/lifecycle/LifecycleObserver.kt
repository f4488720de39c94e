/*
 * Declares the callback handed each activity state change.
 */
package app.lifecycle

interface LifecycleObserver {
    fun onStateChange(data: ActivityStateData)
}
