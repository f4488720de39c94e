/*
 * Exposes payload.NotificationPayload under this package's name through a type alias.
 */
package com.moengage.pushbase.model

typealias NotificationPayload = payload.NotificationPayload
