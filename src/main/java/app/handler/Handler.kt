package app.handler

/**
 * A handler registered under its type.
 */
interface Handler {
    val type: Int
}
