/*
 * Lists the environments the SDK can run in; only one exists.
 */
package app.environment

enum class Environment { DEFAULT }
