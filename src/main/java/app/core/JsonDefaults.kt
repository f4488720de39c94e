/*
 * Supplies an empty JSON array for use as a default value.
 */
package app.core

import kotlinx.serialization.json.JsonArray

fun defaultJsonArray() = JsonArray(emptyList())
