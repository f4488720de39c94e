/*
 * Keeps one PushRepository, MessageListenerManager and NotificationHandler per SDK instance id,
 * each created through getOrCreate on first request. NotificationHandler and others fetch their
 * collaborators here, so calls for one instance share the same storage, listener manager and
 * handler until clearInstance drops them.
 */
package app.push.notification

import cache.InstanceCache

import android.content.Context

import repository.MessageListenerManager
import repository.PushRepository

import local.LocalRepository

import model.SdkInstance
import utils.ThreadUtils

internal object PushComponentProvider {

    private val storageCache: InstanceCache<PushRepository> = InstanceCache()
    private val managerCache: InstanceCache<MessageListenerManager> = InstanceCache()
    private val handlerCache: InstanceCache<NotificationHandler> = InstanceCache()

    private fun createManager(): MessageListenerManager = MessageListenerManager()

    private fun createNotificationHandler(sdkInstance: SdkInstance) =
        NotificationHandler(sdkInstance)

    /**
     * LocalRepository receives the context returned by ThreadUtils.getAppContext rather than the
     * caller's context as passed.
     */
    private fun createStorage(context: Context, sdkInstance: SdkInstance): PushRepository {
        return PushRepository(
            LocalRepository(ThreadUtils.getAppContext(context), sdkInstance),
            sdkInstance
        )
    }

    fun getManager(sdkInstance: SdkInstance): MessageListenerManager = managerCache.getOrCreate(
        sdkInstance.instanceMeta.instanceId
    ) { createManager() }

    fun getNotificationHandler(sdkInstance: SdkInstance): NotificationHandler =
        handlerCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) {
            createNotificationHandler(sdkInstance)
        }

    fun getStorage(context: Context, sdkInstance: SdkInstance): PushRepository =
        storageCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) {
            createStorage(context, sdkInstance)
        }

    /**
     * Drops all three cached components for the id; a NotificationHandler already held by a caller
     * keeps its own state.
     */
    fun clearInstance(instanceId: String) {
        storageCache.remove(instanceId)
        managerCache.remove(instanceId)
        handlerCache.remove(instanceId)
    }
}
