package inapp.widget

import android.view.View
import android.widget.RelativeLayout
import core.Dimensions
import enums.Orientation
import exceptions.MediaLoadException
import exceptions.WidgetCreationException
import inapp.nudge.VideoNudgeView
import java.io.IOException
import model.Widget
import model.WidgetBuilderMeta

/**
 * Widget for handling video UI components in in-app campaigns.
 */
class VideoWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val primaryContainer: RelativeLayout
) : BaseWidget(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_VideoWidget"

    /**
     * Creates a video view based on the specified widget, orientation, and dimensions.
     *
     * @param widget The widget configuration
     * @param parentOrientation The orientation of the parent container
     * @param toExclude Dimensions to exclude from the total space
     * @return Configured View containing the video
     */
    @Throws(WidgetCreationException::class, MediaLoadException::class, IOException::class)
    fun createVideoView(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create(): will create video view" }
        // Creation is delegated entirely to a new VideoNudgeView for each call. The declared
        // media, widget and IO exceptions are not caught here and reach the caller of
        // createVideoView.
        return VideoNudgeView(widgetBuilderMeta, widget).buildVideoView(
            parentOrientation,
            primaryContainer,
            toExclude
        )
    }
}
