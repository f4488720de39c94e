/*
 * Builds an instance's BaseRequest from its instance id, stored device id and user unique id. It
 * copies the request's appId, deviceId and uniqueId into a JsonDataBuilder as app_id, device_id
 * and unique_id. JsonDataBuilder keeps insertion order, and a later put with the same name
 * replaces the value in place.
 */
package util

import android.content.Context
import app.identity.BaseRequest
import core.DeviceIdProvider
import core.storage.StorageFactory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.SdkInstance

/**
 * Builds a JSON object of named values.
 */
class JsonDataBuilder {
    private val values = LinkedHashMap<String, JsonElement>()

    /**
     * A null value becomes a JSON null, not a missing key.
     */
    fun putString(name: String, value: String?) = apply { values[name] = JsonPrimitive(value) }

    fun putJsonArray(name: String, value: JsonArray) = apply { values[name] = value }

    fun putJsonObject(name: String, value: JsonObject) = apply { values[name] = value }

    fun build() = JsonObject(values)
}

/**
 * An instance's request identity and default parameters, read from its storage.
 */
internal object BaseRequestHelper {
    fun buildBaseRequest(context: Context, sdkInstance: SdkInstance) = BaseRequest(
        sdkInstance.instanceMeta.instanceId,
        DeviceIdProvider.getIdentifiers(context, sdkInstance).getDeviceId(),
        StorageFactory.getRepository(context, sdkInstance).getUserUniqueIdSafe()
    )

    fun buildQueryParams(context: Context, sdkInstance: SdkInstance): JsonDataBuilder {
        val baseRequest = buildBaseRequest(context, sdkInstance)
        // The builder is returned unbuilt, so callers can add more parameters before build.
        return JsonDataBuilder().putString("app_id", baseRequest.appId).putString("device_id", baseRequest.deviceId)
            .putString("unique_id", baseRequest.uniqueId)
    }
}
