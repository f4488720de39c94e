/*
 * Lists the push services; FCM is the only one.
 */
package service

enum class PushService { FCM }
