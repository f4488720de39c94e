/*
 * Builds a TemplateMeta from a JSON object's templateName, cardId and widgetId.
 */
package app.push.notification

import templatemodel.TemplateMeta
import org.json.JSONObject

internal object TemplateMetaParser {

    fun parseMeta(metaJson: JSONObject): TemplateMeta {
        // org.json getString and getInt throw JSONException when a key is missing or cannot be
        // converted.
        val tempName: String = metaJson.getString("templateName")
        val cardId: Int = metaJson.getInt("cardId")
        val widgetId: Int = metaJson.getInt("widgetId")
        return TemplateMeta(tempName, cardId, widgetId)
    }
}
