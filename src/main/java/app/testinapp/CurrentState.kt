package app.testinapp

import kotlinx.serialization.Serializable

/**
 * Current state of the app including the screen and context.
 *
 * [screenName] : current screen name
 * [context] : set of context names
 */
@Serializable
internal data class CurrentState(val screenName: String, val context: Set<String>)
