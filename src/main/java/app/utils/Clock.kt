package app.utils

object Clock {
    fun currentMillis(): Long = System.currentTimeMillis()
}
