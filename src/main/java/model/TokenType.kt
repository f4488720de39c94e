/*
 * Kinds of push token; FCM is the only one listed.
 */
package model

enum class TokenType { FCM }
