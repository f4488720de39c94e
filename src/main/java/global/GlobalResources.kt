package global

import android.os.Handler
import android.os.Looper

object GlobalResources {
    val mainThread = Handler(Looper.getMainLooper())
}
