/*
 * Builds and dismisses the view for an HTML in-app campaign: a RelativeLayout container that holds
 * a web view wrapper made from the payload's HTML. createView sizes the container with
 * getContainerWidth, sets bar margins from feature flags, adds the wrapper, then installs key and
 * focus listeners so the back key dismisses the campaign. dismiss passes the current inAppView to
 * InAppDismissHandler as a DISMISS navigation event, and does nothing while no view exists.
 */
package inapp.html

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import model.SdkInstance
import core.utils.isLandscape
import inapp.ActivityStateHolder
import inapp.InAppDismissHandler
import inapp.cache.InAppViewBuilder
import inapp.model.actions.NavigationEvent
import inapp.model.enums.NavigationActionType
import model.ViewCreationMeta
import payload.HtmlCampaignPayload

internal class HtmlInAppViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : InAppViewEngine(context, sdkInstance, payload, viewCreationMeta) {

    private val tag = "InApp_10.2.0_HtmlInAppViewEngine"

    override fun createView(): View {
        val primaryContainer = RelativeLayout(ActivityStateHolder.getActivity()).apply {
            id = 20001
        }

        // The three flags are read once here, so the logged values match the ones applied below.
        val (containerWidth, isStatusBarVisible, isNavBarVisible) = Triple(
            getContainerWidth(),
            FeatureFlags.isStatusBarVisible(),
            FeatureFlags.isNavBarVisible(),
        )
        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : " +
                    "containerWidth=$containerWidth, " +
                    "isStatusBarVisible=$isStatusBarVisible, " +
                    "isNavBarVisible=$isNavBarVisible"
        }

        // Height always matches the parent. The top margin equals statusBarHeight only when the
        // status bar is visible, which places the content below the bar; otherwise it is zero.
        primaryContainer.layoutParams = RelativeLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            setMargins(
                0,
                if (isStatusBarVisible) statusBarHeight else 0,
                0,
                0,
            )
        }

        if (isNavBarVisible) {
            addNavigationBarMargin(sdkInstance, primaryContainer)
        }

        val webViewWrapper = InAppViewBuilder(
            context,
            sdkInstance
        ).createWebViewWrapper(
            payload.htmlContent
        )
        // setupKeyAndFocusListeners attaches its key listener to child 0, so the wrapper must be
        // added before that call. If it were added after, getChildAt(0) would be null and only the
        // container would get the listener.
        addToContainer(primaryContainer, webViewWrapper)

        setupKeyAndFocusListeners(primaryContainer)

        // Let the children take focus first; the container takes it only when none of them does.
        primaryContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        return primaryContainer
    }

    fun dismiss() {
        val containerView = inAppView ?: return
        InAppDismissHandler(
            ActivityStateHolder.getActivity(),
            sdkInstance,
        ).onActionPerformed(
            containerView,
            NavigationEvent(NavigationActionType.DISMISS),
            payload,
        )
    }

    /**
     * Determines the width of the HTML in-app view container.
     *
     * @return Match parent width in edge-to-edge mode, the width of the view dimensions otherwise.
     */
    fun getContainerWidth(): Int {
        // Edge-to-edge mode gives MATCH_PARENT, so the container spans the parent. Any other mode
        // gives the pixel width from viewDimensions.
        val containerWidth = when {
            FeatureFlags.isEdgeToEdge() -> ViewGroup.LayoutParams.MATCH_PARENT
            else -> viewDimensions.width
        }

        sdkInstance.logger.log {
            "${tag} getContainerWidth() : " +
                    "isEdgeToEdge=${FeatureFlags.isEdgeToEdge()}, " +
                    "isLandscape=${context.isLandscape()}, " +
                    "containerWidth=$containerWidth"
        }
        return containerWidth
    }

    fun setupKeyAndFocusListeners(primaryContainer: View) {
        sdkInstance.logger.log {
            "$tag handleBackPress() : "
        }
        // The cast near the end requires the argument to be a ViewGroup; createView passes a
        // RelativeLayout.
        with(primaryContainer) {
            // Enable focus and touch mode
            isClickable = true
            isFocusable = true
            // Focusable in touch mode lets the container keep focus after a touch, and key events
            // only reach the focused view.
            isFocusableInTouchMode = true
            // Ensure this view captures focus
            requestFocus()

            // Log focus changes
            onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                sdkInstance.logger.log {
                    "$tag handleBackPress(): onFocusChanged() : " +
                            "id: ${view.id} hasFocus:$hasFocus " +
                            "focusId: ${view.findFocus()?.id}"
                }
            }

            // Handle key events, on the container and on its web view: key events go to the
            // focused view, and the web view takes the focus once it is touched.
            val onKey = View.OnKeyListener { _, keyCode, event ->
                try {
                    sdkInstance.logger.log {
                        "$tag handleBackPress() : onKey() : $keyCode ${event.action}"
                    }
                    // Handle back button press.
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        sdkInstance.logger.log {
                            "$tag handleBackPress() : on back button pressed"
                        }
                        // dismiss returns early when inAppView is null, yet the back press is
                        // still consumed below.
                        dismiss()
                        // Returning true keeps the back press from reaching the activity's own
                        // handling.
                        return@OnKeyListener true // Consume the event.
                    }
                } catch (e: Throwable) {
                    // An exception from logging or dismissing is logged at level 1, and the key
                    // then falls through as unconsumed.
                    sdkInstance.logger.log(1, e) {
                        "$tag handleBackPress(): onKey() : "
                    }
                }
                // Every other key, and the ACTION_UP of back, is passed on for normal handling.
                return@OnKeyListener false // Do not consume the event.
            }
            setOnKeyListener(onKey)
            (this as ViewGroup).getChildAt(0)?.setOnKeyListener(onKey)
        }
    }
}
