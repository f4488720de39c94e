package app.testinapp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * What the device holds of the campaigns: their ids, sent with the meta request.
 */
data class InAppStore(val campaignIds: Set<String>)

/**
 * An event of a test in-app session, sent to the backend in a [TestInAppBatch].
 */
@Serializable
data class TestInAppEvent(val name: String, val attributes: JsonObject, val time: String)

/**
 * A failed meta sync, told to the running test in-app session.
 */
data class MetaSyncFailureEvent(val eventName: String, val localCampaign: TestInAppCampaignData?)
