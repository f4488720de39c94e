package exceptions

/**
 * The backend could not be reached, or refused the account.
 */
class NetworkException(message: String) : Exception(message)

/**
 * The backend answered a sync with an error.
 */
class SyncApiException(message: String) : Exception(message)
