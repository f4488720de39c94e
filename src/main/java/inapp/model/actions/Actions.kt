package inapp.model.actions

import inapp.model.enums.NavigationActionType

/**
 * A widget's action: "dismiss", "navigate" (to [value], a link) or "track" (an event named [value]
 * with [attributes]).
 */
class Action(val actionType: String, val value: String?, val attributes: MutableMap<String, Any>)

/**
 * A navigation the in-app asks for.
 */
class NavigationEvent(val navigationType: NavigationActionType)
