package app.sync

/**
 * What a sync of an instance's data is for.
 */
enum class UserRequestType {
    APP_BACKGROUND,
    APP_BACKGROUND_FALLBACK,
    APP_BACKGROUND_PERIODIC_FLUSH,
    DELETE_USER
}
