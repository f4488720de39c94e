/*
 * An exception type that carries only a message and adds no behaviour.
 */
package exceptions

class ConfigException(message: String) : Exception(message)
