package inapp.exceptions

/**
 * A native in-app that can't be built as its payload gives it.
 */
class InAppException(message: String) : Exception(message)
