/*
 * Wraps a string as a kotlinx JSON primitive.
 */
package app.json

import kotlinx.serialization.json.JsonPrimitive

fun toJsonPrimitive(value: String): JsonPrimitive = JsonPrimitive(value)
