/*
 * Serializable app state and request time, both plain strings, sent as metadata with test in-app
 * events.
 */
package app.inapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TestInAppMetaData(
    @SerialName("appState")
    val appState: String,
    @SerialName("request_time") val requestTime: String
)
