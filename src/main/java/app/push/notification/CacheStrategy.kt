/*
 * Cache choices: in memory, or none.
 */
package app.push.notification

enum class CacheStrategy { MEMORY, NONE }
