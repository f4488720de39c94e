package enums

/**
 * How a container lays out its widgets.
 */
enum class Orientation { VERTICAL, HORIZONTAL }

/**
 * The kinds of widget a native in-app is built from.
 */
enum class ViewType { TEXT, FEEDBACK_TEXT, BUTTON, IMAGE, RATING, CUSTOM_RATING, CLOSE_BUTTON, VIDEO }

/**
 * The icons a custom rating bar draws.
 */
enum class RatingIconType { STAR }
