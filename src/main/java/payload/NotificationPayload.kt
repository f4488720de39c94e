/*
 * Reads a push message's data bundle into typed fields once, at construction: text, images,
 * buttons, limits, settings and add-on features. Each comes from a gcm_ key, with a default where
 * one is given. The settings and add-on parts parse the same bundle on their own. The PushPayload
 * overrides hand out the id, the bundle and the settings.
 */
package payload

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * A push message that carries the SDK's payload, read from the message's data.
 */
class NotificationPayload(val payload: Bundle) : PushPayload() {
    val campaignId: String = payload.getString("gcm_campaign_id", "")
    /**
     * A var, so the channel can be changed after parsing; it is moe_default_channel when the key
     * is missing.
     */
    var channelId: String = payload.getString("gcm_channel_id", "moe_default_channel")
    val text = NotificationText(
        payload.getString("gcm_title", ""),
        payload.getString("gcm_message", ""),
        payload.getString("gcm_summary", "")
    )
    val imageUrl: String? = payload.getString("gcm_image_url")
    val animatedImageUrl: String? = payload.getString("gcm_animated_image_url")
    val imageDescription = payload.getString("gcm_image_description")?.let { ImageDescription(it) }
    /**
     * The animated description is the same object as the still image's and is not read from a key
     * of its own.
     */
    val animatedImageDescription = imageDescription
    /**
     * gcm_actions is parsed as a JSON array, "[]" when missing. Each element becomes a button with
     * its id and title, which are empty strings when absent. A malformed array makes the JSONArray
     * constructor throw here.
     */
    val actionButtons: List<ActionButton> = JSONArray(payload.getString("gcm_actions", "[]")).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { ActionButton(it, it.optString("id"), it.optString("title")) }
    }
    val addOnFeatures = AddOnFeatures(payload)
    private val settings = CampaignSettings(payload)

    override fun campaignId() = campaignId
    override fun extras() = payload
    override fun settings() = settings
    fun content() = text
    /**
     * Parsed on each call; a missing gcm_max_count gives -1, and a non-numeric value throws
     * NumberFormatException.
     */
    fun limits() = CampaignLimits(payload.getString("gcm_max_count", "-1").toInt())

    override fun toString() = "NotificationPayload(campaignId=$campaignId, channelId=$channelId, text=$text, payload=$payload)"
}

data class NotificationText(val title: String, val message: String, val summary: String) {
    fun title() = title
    fun body() = message
}

data class ImageDescription(val description: String?)

data class ActionButton(val json: JSONObject?, val id: String, val title: CharSequence?)

data class CampaignLimits(private val maxCount: Int) {
    fun maxCount() = maxCount
}

/**
 * Expiry and the display-limit tag, shared by every campaign kind.
 */
class CampaignSettings(payload: Bundle) {
    /** Epoch seconds; -1 when the campaign never expires. */
    private val expiry = payload.getString("gcm_expiry", "-1").toLong()
    /**
     * True only when the value reads "true", ignoring case.
     */
    private val isRichPush = payload.getString("gcm_rich_push").toBoolean()
    private val limitTag: String? = payload.getString("gcm_limit_tag")

    fun expiry() = expiry
    fun isRichPush() = isRichPush
    fun limitTag() = limitTag
}

/**
 * Optional behaviour of a notification.
 */
class AddOnFeatures(payload: Bundle) {
    /** Epoch seconds; -1 when the notification stays until cleared. */
    val autoDismissTime = payload.getString("gcm_auto_dismiss", "-1").toLong()
    val groupId: String? = payload.getString("gcm_group_key")
    /**
     * Fixed for every payload; NotificationClickHandler cancels by the same number.
     */
    val notificationId = 17987
    val isRichPush = payload.getString("gcm_rich_push").toBoolean()
    val hasHtmlContent = payload.getString("gcm_html").toBoolean()
    val largeIconUrl: String = payload.getString("gcm_large_icon_url", "")
    private val campaignId = payload.getString("gcm_campaign_id", "")
    private val collapseKey: String? = payload.getString("gcm_collapse_key")
    private val isInboxOnly = payload.getString("gcm_inbox_only").toBoolean()
    /**
     * Inverted: showMultiple is true unless gcm_dismiss_previous reads "true".
     */
    private val showMultiple = !payload.getString("gcm_dismiss_previous").toBoolean()
    private val isReRender = payload.getString("gcm_re_render").toBoolean()

    fun campaignId() = campaignId
    fun collapseKey() = collapseKey
    fun isInboxOnly() = isInboxOnly
    fun showMultiple() = showMultiple
    fun isReRender() = isReRender
}
