package session

/**
 * A user session.
 */
data class Session(val id: String)
