/*
 * Gives an empty kotlinx JSON object, used where no object exists.
 */
package json

import kotlinx.serialization.json.JsonObject

fun emptyJsonObject(): JsonObject = JsonObject(emptyMap())
