package core.user

import android.content.Context
import app.network.HttpMethod
import app.network.RestClient
import app.network.SuccessResponse
import app.utils.RestUtils
import core.storage.StorageUtils
import kotlinx.serialization.json.JsonObject
import model.SdkInstance
import response.DeletionResponse
import utils.getRequestId

/**
 * The user's data at the backend and in the instance's preferences.
 */
internal class UserStorage(private val context: Context, private val sdkInstance: SdkInstance) {

    /** Empties the instance's preferences, plain and encrypted. */
    fun clearStorage() {
        listOf(StorageUtils.legacyPrefName(sdkInstance.instanceMeta), StorageUtils.encryptedPrefName(sdkInstance.instanceMeta))
            .forEach { StorageUtils.openPreferences(context, it).edit().clear().commit() }
    }

    /**
     * Asks the backend's v1/deleteUser to delete the user the instance's ids name.
     */
    fun fetchDeletionResponse(): DeletionResponse {
        val requestId = getRequestId(sdkInstance)
        val uri = RestUtils.baseUriBuilder(sdkInstance).appendEncodedPath("v1/deleteUser").build()
        val request = RestUtils.buildRequest(uri, HttpMethod.POST, sdkInstance, mapOf("MOE-REQUEST-ID" to requestId), emptyMap())
            .addBody(JsonObject(mapOf("query_params" to util.BaseRequestHelper.buildQueryParams(context, sdkInstance).build())))
            .build()
        return DeletionResponse(requestId, RestClient(request, sdkInstance).execute() is SuccessResponse)
    }
}
