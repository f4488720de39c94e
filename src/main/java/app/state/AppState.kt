/*
 * A process-wide foreground flag; @Volatile makes each write visible to other threads.
 */
package app.state

object AppState {
    @Volatile
    var isAppForeground: Boolean = false
}
