package app.widget

/**
 * Told when an image widget's picture is in its view.
 */
fun interface ImageCallback {
    fun onImageLoaded(success: Boolean)
}
