package app.utils

import kotlinx.serialization.json.Json

/**
 * The JSON settings of the SDK's requests, responses and stored values: defaults are written and
 * unknown keys are skipped.
 */
object JsonProvider {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun json(): Json = json

    fun getRequestJson(): Json = json

    fun getResponseJson(): Json = json
}
