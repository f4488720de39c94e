package app.foreground

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import model.SdkInstance

/**
 * The push module's work when the app comes to the foreground: the default channel, which
 * notifications fall back to, is made if the app lacks it.
 */
class AppLifecycleHandler(private val sdkInstance: SdkInstance) {
    fun handleForeground(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel("moe_default_channel") != null) return
        sdkInstance.logger.log { "PushBase_9.7.0_AppLifecycleHandler handleForeground() : creating the default channel" }
        manager.createNotificationChannel(
            NotificationChannel("moe_default_channel", "General", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
