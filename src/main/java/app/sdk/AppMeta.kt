package app.sdk

/**
 * The app's version code.
 */
data class AppMeta(val appVersion: Int)
