package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The current time, in milliseconds unless said otherwise.
 */
object Clock {
    fun currentMillis(): Long = System.currentTimeMillis()

    /**
     * Seconds since the epoch.
     */
    fun currentTime(): Long = System.currentTimeMillis() / 1000

    fun currentISOTime(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
