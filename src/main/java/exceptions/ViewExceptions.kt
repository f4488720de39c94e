/*
 * Four exception types, each carrying only a message and adding no behaviour.
 */
package exceptions

class ViewBuildException(message: String) : Exception(message)

class ViewResourceException(message: String) : Exception(message)

class MediaLoadException(message: String) : Exception(message)

class WidgetCreationException(message: String) : Exception(message)
