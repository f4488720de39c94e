/*
 * Receives user-state changes, each carried as a UserStateData.
 */
package app.user.state

interface UserObserver {
    fun onStateChange(data: UserStateData)
}
