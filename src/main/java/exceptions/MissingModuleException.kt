/*
 * An exception type that carries only a message and adds no behaviour.
 */
package exceptions

class MissingModuleException(message: String) : Exception(message)
