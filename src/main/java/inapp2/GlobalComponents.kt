package inapp2

import inapp.ActivityStateHolder

/**
 * The in-app parts shared by every instance.
 */
internal object GlobalComponents {
    fun reset() = ActivityStateHolder.reset()
}
