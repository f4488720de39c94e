package display

/**
 * The size a resizeable nudge is shown at.
 */
enum class DisplaySize { FULLSCREEN, MINIMISED }
