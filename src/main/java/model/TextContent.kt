package model

/**
 * A notification's text as shown: plain, or styled from HTML.
 */
data class TextContent(val title: CharSequence, val message: CharSequence, val summary: CharSequence)
