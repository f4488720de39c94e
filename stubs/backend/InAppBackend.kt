/*
 * Stand-in for the in-app paths of the SDK's backend, served by the stand-in server of Backend.kt.
 * It answers from the campaigns a run gives it: the meta of those held, which of a screen's
 * campaigns it serves, a campaign's payload (or the error a campaign is given), test campaigns by
 * id; stats and test events are kept in Backend.received.
 */
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

object InAppBackend {

    /**
     * The campaigns a run gives, by app id: each holds its meta (the meta sync's fields) and its
     * "payload"; "failure" ({"status_code", "error_code"}) marks it failed when a screen's
     * campaigns are asked for, "error" ({"status", "code"}) answers its payload request.
     */
    val campaigns = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** The sync interval and the minimum delay between in-apps, in seconds, that the meta gives. */
    @Volatile
    var syncInterval = 900L

    @Volatile
    var globalDelay = 0L

    /** How many of the campaigns asked for at once are served. */
    @Volatile
    var eligibleCount = 1

    private val local = setOf("payload", "failure", "error")

    private fun held(request: Backend.Received) = campaigns[request.headers["App-Id"]].orEmpty().toList()

    private fun find(request: Backend.Received) =
        held(request).firstOrNull { it["campaign_id"] == request.body["campaign_id"] }

    /** A campaign's payload answer: its payload with the campaign's id, name, context and types. */
    private fun payload(campaign: JsonObject) = Backend.Answer(
        200,
        JsonObject(
            campaign.filterKeys { it in setOf("campaign_id", "campaign_name", "campaign_context", "inapp_type", "template_type") } +
                campaign["payload"]!!.jsonObject
        )
    )

    /** Forgets the campaigns given and serves the in-app paths; Backend.reset() calls it. */
    fun reset() {
        campaigns.clear()
        Backend.handle("v1/inapp/meta") { request ->
            Backend.ok(
                "campaigns" to JsonArray(held(request).map { campaign -> JsonObject(campaign.filterKeys { it !in local }) }),
                "sync_interval" to JsonPrimitive(syncInterval),
                "min_delay_btw_inapps" to JsonPrimitive(globalDelay)
            )
        }
        Backend.handle("v1/inapp/campaigns") { request ->
            val held = held(request).associateBy { it["campaign_id"]!!.jsonPrimitive.content }
            val failed = request.body["campaigns"]!!.jsonArray.mapNotNull { asked ->
                val id = asked.jsonObject["campaign_id"]!!.jsonPrimitive
                val failure = held[id.content]?.let { it["failure"]?.jsonObject ?: return@mapNotNull null }
                JsonObject(mapOf("campaign_id" to id) + (failure ?: mapOf("status_code" to JsonPrimitive(404))))
            }
            Backend.ok("failed_campaigns" to JsonArray(failed), "eligible_campaign_count" to JsonPrimitive(eligibleCount))
        }
        Backend.handle("v1/inapp/campaign") { request ->
            val campaign = find(request) ?: return@handle Backend.error(404, "no campaign ${request.body["campaign_id"]}")
            campaign["error"]?.jsonObject?.let {
                Backend.Answer(it["status"]!!.jsonPrimitive.int, JsonObject(mapOf("code" to it["code"]!!)))
            } ?: payload(campaign)
        }
        Backend.handle("v1/inapp/test") { request ->
            find(request)?.let { payload(it) } ?: Backend.error(404, "no test campaign ${request.body["campaign_id"]}")
        }
        Backend.handle("v1/inapp/stats") { Backend.ok() }
        Backend.handle("v1/inapp/test/events") { Backend.ok() }
    }
}
