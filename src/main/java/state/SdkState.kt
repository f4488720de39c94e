/*
 * Whether the SDK is switched on or off.
 */
package state

enum class SdkState { ENABLED, DISABLED }
