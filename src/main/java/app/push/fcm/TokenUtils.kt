/*
 * Returns the token with its first seven characters removed when it starts with "|ID|", and
 * otherwise returns it unchanged.
 */
package app.push.fcm

fun stripIdPrefix(token: String): String {
    return if (token.isBlank() || !token.startsWith("|ID|")) token else token.substring(7)
}
