package app.tracking.state

/**
 * Told of an instance's SDK state changes by [SdkTrackingStateNotifier].
 */
internal interface ComponentObserver {
    fun onStateChange(data: SdkTrackingStateData)
}
