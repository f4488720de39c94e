package inapp.widget

import android.widget.TextView
import components.Component
import model.WidgetBuilderMeta

/**
 * Base class for all in-app widgets providing common functionality
 * and configuration for widget creation and styling.
 */
abstract class BaseWidget(
    val widgetBuilderMeta: WidgetBuilderMeta
) {
    /**
     * Applies text content to a TextView from the given Component.
     *
     * @param view The TextView to apply text to
     * @param component The component containing the text to apply
     */
    fun applyText(view: TextView, component: Component) {
        // isAllCaps is forced off because some Button themes render text in capitals; this way the
        // content shows exactly as authored.
        view.text = component.content
        view.isAllCaps = false
    }
}
