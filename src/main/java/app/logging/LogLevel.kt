/*
 * Log levels, declared from ERROR down to VERBOSE.
 */
package app.logging

enum class LogLevel { ERROR, WARN, INFO, DEBUG, VERBOSE }
