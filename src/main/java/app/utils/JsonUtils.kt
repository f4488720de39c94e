package app.utils

import kotlinx.serialization.json.Json

/**
 * The JSON settings stored models are written and read with.
 */
internal object JsonUtils {
    private val json = Json { ignoreUnknownKeys = true }

    fun getJsonInstance(): Json = json
}
