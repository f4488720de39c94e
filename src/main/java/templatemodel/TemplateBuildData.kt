/*
 * Bundles the payload, NotificationCompat builder and action intent that building a template
 * needs.
 */
package templatemodel

import android.content.Intent
import androidx.core.app.NotificationCompat
import payload.NotificationPayload

data class TemplateBuildData(
    val payload: NotificationPayload,
    val notificationBuilder: NotificationCompat.Builder,
    val actionIntent: Intent
)
