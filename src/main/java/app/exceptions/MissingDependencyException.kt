package app.exceptions

/**
 * A library the SDK needs is not in the app.
 */
class MissingDependencyException(message: String) : Exception(message)
