package res

import com.brinenix.R

/**
 * The SDK's bundled pictures.
 */
object Drawables {
    val closeIcon: Int = R.drawable.inapp_close
}
