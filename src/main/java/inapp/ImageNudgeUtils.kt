/*
 * Holds stateless helpers that the in-app view layer calls while deciding whether and how to show
 * a campaign. They read the per-instance cache, stats logger and repository through InAppModule,
 * check the screen orientation and whether the module is enabled, measure the display and its
 * system bars, and load images into views. Image loads go to the main thread through ThreadUtils
 * and then through Glide with the application context. removeVisibleInApp is the only helper that
 * changes shared state: it clears the nudge record in ActivityStateHolder and the campaign in the
 * cache's visible set.
 */
package inapp

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.testinapp.InAppStore
import app.widget.ImageCallback
import com.bumptech.glide.Glide
import configmeta.InAppConfigMeta
import core.Dimensions
import model.TriggerType
import model.ViewCreationMeta
import styles.Border
import utils.ThreadUtils
import java.io.File
import app.testinapp.TestInAppCampaignData
import campaign.Campaign
import inapp.cache.CampaignListMapper
import inapp.cache.CampaignRepository
import model.CampaignType
import model.SdkInstance
import payload.CampaignPayload

internal object ImageNudgeUtils {

    /**
     * The id of the view that holds the in-app: the HTML container, or the native one.
     */
    fun getDisplayContainer(payload: CampaignPayload): Int = if (payload.inAppType == CampaignType.HTML) 20001 else 20000

    /**
     * The running test in-app session's campaign, if any.
     */
    fun getTestInAppMeta(sdkInstance: SdkInstance): TestInAppCampaignData? =
        InAppModule.getCache(sdkInstance).sessionData?.campaignData

    /**
     * Keys each campaign by its campaign id and wraps the map so that each access is synchronized.
     * If two campaigns share an id, the later one in the list wins, because associateBy keeps the
     * last value for a key. An empty list gives an empty map.
     */
    fun buildViewedCampaignMap(campaigns: List<Campaign>): Map<String, Any> =
        java.util.Collections.synchronizedMap(campaigns.associateBy { it.campaignMeta.campaignId })

    /**
     * The non-intrusive campaign of highest priority that the store holds.
     */
    fun buildNudgeRules(repository: CampaignRepository, inAppStore: InAppStore?, mapper: CampaignListMapper): Campaign? =
        mapper.map(repository.getActiveCampaigns())
            .filter { it.isNonIntrusiveCampaign() && inAppStore?.campaignIds?.contains(it.campaignMeta.campaignId) != false }
            .maxByOrNull { it.campaignMeta.priority }

    /**
     * Returns null when the repository holds no campaigns. buildNudgeRules treats a null store as
     * letting every campaign through, because a null contains result is not false. Otherwise the
     * store holds the set of every stored campaign id, with duplicates collapsed.
     */
    fun buildInAppStore(repository: CampaignRepository): InAppStore? =
        repository.getAllCampaigns().takeIf { it.isNotEmpty() }?.let { list -> InAppStore(list.map { it.campaignId }.toSet()) }

    /**
     * The in-app leaves the activity's visible in-apps, and a nudge its position there.
     */
    fun removeVisibleInApp(sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, activityName: String) {
        sdkInstance.logger.log { "InApp_10.2.0_ImageNudgeUtils removeVisibleInApp() : ${inAppConfigMeta.campaignId} on $activityName" }
        // The nudge record is cleared only for this activity name, but the cache's visible set is
        // per instance and is keyed by campaign id alone.
        ActivityStateHolder.removeNudge(inAppConfigMeta.campaignId, activityName)
        InAppModule.getCache(sdkInstance).removeVisibleCampaign(inAppConfigMeta.campaignId)
    }

    /**
     * Whether the screen's orientation (Configuration.ORIENTATION_*) is among the payload's
     * ("PORTRAIT", "LANDSCAPE").
     */
    fun isOrientationSupported(orientation: Int, supportedOrientations: Set<String>): Boolean = when (orientation) {
        // The match is on these exact strings. Any other orientation value, such as
        // ORIENTATION_UNDEFINED, falls to else and counts as unsupported.
        Configuration.ORIENTATION_PORTRAIT -> "PORTRAIT" in supportedOrientations
        Configuration.ORIENTATION_LANDSCAPE -> "LANDSCAPE" in supportedOrientations
        else -> false
    }

    /**
     * A native in-app on screen takes the focus, so that back and the keys reach it.
     */
    fun onNativeViewAttached(view: View, payload: CampaignPayload) {
        // The view is made focusable in touch mode as well, because while the device is in touch
        // mode, requestFocus is ignored on a view that is only focusable.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
    }

    /**
     * Packs the display size in pixels together with the status bar and navigation bar heights,
     * all read from the current resources.
     */
    fun getViewCreationMeta(context: Context): ViewCreationMeta {
        val metrics = context.resources.displayMetrics
        // Looks up each bar height as a framework dimen by name. getIdentifier returns 0 when no
        // such resource exists, and the height is then taken as 0.
        fun barHeight(name: String) = context.resources.getIdentifier(name, "dimen", "android")
            .let { if (it > 0) context.resources.getDimensionPixelSize(it) else 0 }
        return ViewCreationMeta(
            Dimensions(metrics.widthPixels, metrics.heightPixels),
            barHeight("status_bar_height"),
            barHeight("navigation_bar_height")
        )
    }

    /**
     * Either dimension alone is enough. For example, a 1200x500 view on a 1080x2400 display
     * exceeds the width and returns true.
     */
    fun doesViewExceedDeviceDimensions(context: Context, view: View): Boolean {
        val size = ViewDimensionUtils.calculateDimensions(view)
        val metrics = context.resources.displayMetrics
        return size.width > metrics.widthPixels || size.height > metrics.heightPixels
    }

    /**
     * The campaign can still be shown: its orientation is the screen's, and the activity is not one
     * that takes no in-apps.
     */
    fun canShowCampaign(context: Context, sdkInstance: SdkInstance, campaign: Campaign, payload: CampaignPayload, triggerType: TriggerType): Boolean {
        // With no current activity the campaign is refused, and nothing is logged to the stats.
        val activity = ActivityStateHolder.getActivity() ?: return false
        if (!isOrientationSupported(context.resources.configuration.orientation, payload.supportedOrientations)) {
            sdkInstance.logger.log(3) { "InApp_10.2.0_ImageNudgeUtils canShowCampaign() : orientation not supported, ${campaign.campaignMeta.campaignId} on $triggerType" }
            // Recorded at the impression stage under the reason string that the status tables map
            // for ORIENTATION_NOT_SUPPORTED.
            InAppModule.getStatsLogger(sdkInstance).logImpressionStageFailure(payload, "IMP_ORT_UNSPP")
            return false
        }
        // Orientation is checked before the module flag, so an unsupported orientation is logged
        // to the stats even when in-apps are turned off.
        return isModuleEnabled(activity, sdkInstance)
    }

    /**
     * Probes the class path for Glide at runtime. If the class is missing, the check returns false
     * instead of throwing.
     */
    fun hasGlideSupport(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    fun loadBitmapIntoView(
        context: Context, sdkInstance: SdkInstance, imageView: ImageView, bitmap: Bitmap?, callback: ImageCallback,
        densityScale: Float, isGif: Boolean
    ) {
        sdkInstance.logger.log { "InApp_10.2.0_ImageNudgeUtils loadBitmapIntoView() : at density $densityScale, gif $isGif" }
        // Glide and the view must be touched on the main thread, so the load and the callback both
        // run there. The callback reports only whether a bitmap was given.
        ThreadUtils.runOnMainThread {
            // The application context ties the Glide request to the app's lifetime rather than to
            // an activity's.
            Glide.with(context.applicationContext).load(bitmap).into(imageView)
            callback.onImageLoaded(bitmap != null)
        }
    }

    fun loadGifIntoView(sdkInstance: SdkInstance, context: Context, imageView: ImageView, file: File, callback: ImageCallback, densityScale: Float) {
        sdkInstance.logger.log { "InApp_10.2.0_ImageNudgeUtils loadGifIntoView() : ${file.name} at density $densityScale" }
        ThreadUtils.runOnMainThread {
            // Decodes the file as an animated GIF. The callback reports success as soon as the
            // request has been made.
            Glide.with(context.applicationContext).asGif().load(file).into(imageView)
            callback.onImageLoaded(true)
        }
    }

    fun loadGif(sdkInstance: SdkInstance, context: Context, imageView: ImageView, file: File, border: Border?, densityScale: Float) {
        sdkInstance.logger.log { "InApp_10.2.0_ImageNudgeUtils loadGif() : ${file.name}, border radius ${border?.radius}" }
        // Unlike loadGifIntoView, this sends no callback after the load.
        ThreadUtils.runOnMainThread { Glide.with(context.applicationContext).asGif().load(file).into(imageView) }
    }
}
