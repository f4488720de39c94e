package app.testinapp

import util.JsonDataBuilder
import app.json.toJsonPrimitive
import app.logger.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * This class gives the user an option to set and update attributes
 * for a Test Campaign.
 *
 */
public class TestInAppAttributes {

    private val logTag = "InApp_10.2.0_TestInAppAttributes"

    private val attributeStore = JsonDataBuilder()

    /**
     * Adds a list of values to the attribute {@param attributeName}
     *
     * @param attributeName name of the attribute
     * @param attributeValue value of the attribute
     *
     */
    public fun addAttributeList(attributeName: String, attributeValue: Iterable<String>) {
        // Any failure while converting or storing is logged and swallowed; because the put comes
        // last, a failed conversion stores nothing for this attribute.
        try {
            // Each string becomes a JSON primitive, keeping order; an empty iterable yields an
            // empty array.
            val attributeValueJson = attributeValue.map { toJsonPrimitive(it) }

            val campaignAttributeValue = JsonArray(attributeValueJson)

            attributeStore.putJsonArray(attributeName, campaignAttributeValue)
        } catch (t: Throwable) {
            Logger.log(1) { logMessageForList() }
        }
    }

    /**
     * Adds an object to the attribute {@param attributeName}
     *
     * @param attributeName name of the attribute
     * @param attributeValue value of the attribute
     *
     */
    public fun addAttributeObject(
        attributeName: String,
        attributeValue: JsonObject
    ) {
        // Store exceptions are logged rather than thrown, so callers never see a failure.
        try {
            attributeStore.putJsonObject(attributeName, attributeValue)
        } catch (t: Throwable) {
            Logger.log(1) { logMessageForObject() }
        }
    }

    /**
     * Adds a string to the attribute {@param attributeName}
     *
     * @param attributeName string containing the attribute name
     * @param attributeValue string containing the attribute value
     *
     */
    public fun addAttributeString(attributeName: String, attributeValue: String) {
        try {
            attributeStore.putString(attributeName, attributeValue)
        } catch (t: Throwable) {
            Logger.log(1) { logMessageForString() }
        }
    }

    /**
     * Visible only inside the module; toString renders this same object as JSON text.
     */
    internal fun getAttributes(): JsonObject {
        return attributeStore.build()
    }

    override fun toString(): String {
        return getAttributes().toString()
    }

    private fun logMessageForString() = "$logTag addAttribute() : "

    private fun logMessageForObject() = "$logTag addAttribute() : "

    private fun logMessageForList() = "$logTag addAttribute() : "
}
