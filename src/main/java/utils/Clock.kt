package utils

/**
 * The current time, in milliseconds.
 */
object Clock {
    fun now(): Long = System.currentTimeMillis()

    fun currentMillis(): Long = now()
}
