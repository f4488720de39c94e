/*
 * Holds the code, token, user identifier and optional message of an authentication error.
 */
package app.auth.error

internal data class AuthenticationErrorResponse(
    val code: String,
    val token: String,
    val userIdentifier: String,
    val message: String?
)
