/*
 * The two kinds of notice TrackingController sends.
 */
package tracking

enum class TrackingEventType { EVENT_TRACKED, USER_ATTRIBUTE_TRACKED }
