/*
 * Navigation kinds an in-app can request; dismissal is the only one.
 */
package inapp.model.enums

enum class NavigationActionType { DISMISS }
