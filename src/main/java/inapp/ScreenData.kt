/*
 * Holds a screen's name, which may be null, and its orientation as an Int.
 */
package inapp

internal data class ScreenData(
    val screenName: String?,
    val screenOrientation: Int,
)
