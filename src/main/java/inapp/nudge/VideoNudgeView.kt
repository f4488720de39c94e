/*
 * Builds a video widget. It reads the URL from the widget's content and sizes a VideoView from the
 * style's dimensions relative to the device. Playback starts once the media is prepared. The
 * VideoView is wrapped in a FrameLayout whose LinearLayout params suit a vertical parent.
 */
package inapp.nudge

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.VideoView
import app.layout.LayoutUtils
import core.Dimensions
import enums.Orientation
import exceptions.MediaLoadException
import model.Widget
import model.WidgetBuilderMeta

/**
 * A video widget: the payload's video, at its style's size, played once it is ready.
 */
internal class VideoNudgeView(private val widgetBuilderMeta: WidgetBuilderMeta, private val widget: Widget) {

    fun buildVideoView(parentOrientation: Orientation, primaryContainer: RelativeLayout, toExclude: Dimensions): View {
        // A widget without content fails with MediaLoadException before any view is made.
        val url = widget.component.content ?: throw MediaLoadException("Video widget without content")
        val size = LayoutUtils.styleDimension(widgetBuilderMeta.viewCreationMeta.deviceDimensions, widget.component.style)
        widgetBuilderMeta.sdkInstance.logger.log { "InApp_10.2.0_VideoNudgeView buildVideoView() : $url at $size in $parentOrientation" }
        val videoView = VideoView(widgetBuilderMeta.context)
        videoView.setVideoURI(Uri.parse(url))
        videoView.setOnPreparedListener { it.start() }
        val container = FrameLayout(widgetBuilderMeta.context)
        // The video and its wrapper both take the style width minus toExclude.width, e.g. 1000
        // minus 32 of padding gives 968; the height is not reduced.
        container.addView(videoView, FrameLayout.LayoutParams(size.width - toExclude.width, size.height, Gravity.CENTER))
        container.layoutParams = LinearLayout.LayoutParams(size.width - toExclude.width, size.height)
        return container
    }
}
