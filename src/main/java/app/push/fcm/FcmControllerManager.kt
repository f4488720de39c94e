/*
 * Hands out one FcmController and one TokenRepository per SDK instance id through getOrCreate on
 * two caches keyed by that id, with the create lambdas building new objects. The repository wraps
 * a LocalRepository built on the application context from ThreadUtils. clearCache removes both
 * entries for an id.
 */
package app.push.fcm

import android.content.Context
import cache.InstanceCache
import model.SdkInstance
import utils.ThreadUtils
import local.LocalRepository
import repository.TokenRepository

object FcmControllerManager {

    private val controllerCache = InstanceCache<FcmController>()
    private val storageCache =
        InstanceCache<TokenRepository>()

    fun getController(
        sdkInstance: SdkInstance,
    ): FcmController {
        return controllerCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) {
            createController(sdkInstance)
        }
    }

    private fun createController(
        sdkInstance: SdkInstance,
    ): FcmController {
        return FcmController(sdkInstance)
    }

    fun getTokenStorage(
        context: Context,
        sdkInstance: SdkInstance,
    ): TokenRepository {
        // The context argument only matters when the create lambda runs; otherwise whatever the
        // cache holds for this id is returned.
        return storageCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) {
            createTokenStorage(context, sdkInstance)
        }
    }

    private fun createTokenStorage(
        context: Context,
        sdkInstance: SdkInstance,
    ): TokenRepository {
        return TokenRepository(
            LocalRepository(
                ThreadUtils.getAppContext(context = context),
                sdkInstance
            )
        )
    }

    fun clearCache(instanceId: String) {
        controllerCache.remove(instanceId)
        storageCache.remove(instanceId)
    }
}
