/*
 * Checks a push payload for required text fields, checks the configured small icon, and detects
 * silent notifications from a raw Bundle.
 */
package app.push.notification

import android.os.Bundle
import validation.Assertions
import payload.NotificationPayload
import model.SdkConfig
import exceptions.ConfigException

internal class PayloadValidator {

    fun hasSmallIcon(config: SdkConfig): Boolean {
        Assertions.check(ConfigException("Small icon is required for displaying push notification")) {
            // A small icon value of -1 is treated as unset. The same test decides both the
            // assertion and the return value.
            config.push.meta.smallIcon != -1
        }
        return config.push.meta.smallIcon != -1
    }

    /**
     * A missing key gives null, which is not equal to the marker, so such bundles are not silent.
     */
    fun isSilentNotification(payload: Bundle) =
        "gcm_silentNotification" == payload.getString("gcm_notificationType")

    fun hasRequiredFields(payload: NotificationPayload): Boolean {
        // Campaign id, title and body must all be non-blank, and any blank one fails the payload.
        return !(payload.campaignId().isBlank() || payload.content().title().isBlank() || payload.content()
            .body().isBlank())
    }
}
