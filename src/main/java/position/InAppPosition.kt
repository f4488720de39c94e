/*
 * The screen positions that a native or nudge in-app payload can carry.
 */
package position

enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, ANY }
