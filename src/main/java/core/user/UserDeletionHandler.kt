package core.user

import android.content.Context
import app.notifier.CoreNotifier
import app.sync.RequestDispatcher
import app.sync.UserRequestType
import utils.isSdkEnabled
import core.storage.UserDataClearer
import listeners.DeletionListener
import model.SdkInstance
import core.storage.StorageFactory
import registry.SdkModuleRegistry
import response.DeletionResponse
import session.UserSessionManager
import utils.getRequestId
import utils.ThreadUtils.postOnMainThread as runOnMainThread

/**
 * Handles user data deletion operations
 *
 * This class manages the complete user deletion process including:
 * 1. Flushing pending data and resetting the user session
 * 2. Calling the delete user API
 * 3. Clearing all local data on successful deletion
 *
 * Concurrent deletion requests are discarded while a deletion is in progress.
 */
internal class UserDeletionHandler(private val sdkInstance: SdkInstance) {
    private val logTag = "Core_UserDeletionHandler"

    // Flag to track if deletion is currently in progress to prevent concurrent requests
    var deletionInProgress = false
        private set

    fun updateUserDeletionInProgressState(state: Boolean) {
        sdkInstance.logger.log {
            "updateUserDeletionInProgressState(): State - $state"
        }
        deletionInProgress = state
    }

    /**
     * STEP 1: Flush pending data and prepare for deletion
     *
     * Dispatches the delete-user request, notifies the modules that deletion
     * has started and clears the active user session.
     */
    fun flushAndResetData(context: Context) {
        try {
            sdkInstance.logger.log {
                "$logTag flushAndResetData(): Flushing and Resetting User Data"
            }

            // Dispatch the delete-user request type without debouncing
            RequestDispatcher.syncData(
                context = context,
                sdkInstance = sdkInstance,
                type = UserRequestType.DELETE_USER,
                debounce = false,
            )

            // Notify all modules that user deletion is starting
            CoreNotifier.notifyUserDeletionStarted(sdkInstance)

            // Clear active user session
            UserSessionManager.getInstance(context, sdkInstance).clearSession()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag flushAndResetData(): "
            }
        }
    }

    /**
     * STEP 3: Clear all local data after successful server deletion
     */
    fun clearData(context: Context) {
        try {
            sdkInstance.logger.log {
                "$logTag clearData(): Clearing User Data"
            }

            // Clear all SDK-specific storage
            StorageFactory.getStorage(context, sdkInstance).clearStorage()

            UserDataClearer(context, sdkInstance).clearAll()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag clearData(): "
            }
        }
    }

    /**
     * STEP 2: Call the delete user API
     */
    fun callDeleteUserApi(context: Context): DeletionResponse {
        sdkInstance.logger.log {
            "$logTag deleteUser(): Calling Delete User API"
        }
        // Execute delete user request
        return StorageFactory.getStorage(context, sdkInstance).fetchDeletionResponse()
    }

    /**
     * Runs under this handler's lock, so two calls on one instance never overlap. A request is
     * discarded only while the in-progress flag is already set.
     */
    @Synchronized
    fun deleteUser(context: Context, listener: DeletionListener) {
        try {
            sdkInstance.logger.log {
                "$logTag deleteUser(): User Deletion process started"
            }

            // Check if SDK is enabled and the user is registered
            if (!isSdkEnabled(sdkInstance)) {
                sdkInstance.logger.log {
                    "$logTag deleteUser(): SDK is disabled / User Not Registered"
                }
                // Exit early if SDK is disabled
                return
            }

            // Check if deletion is already in progress
            // This prevents multiple concurrent deletion requests
            if (deletionInProgress) {
                sdkInstance.logger.log {
                    "$logTag deleteUser(): User deletion is already in progress, discarding this request"
                }
                // Exit early if deletion is already running
                return
            }

            // Mark deletion as in progress to block other requests
            updateUserDeletionInProgressState(true)

            // Flush pending data and reset the session before deletion
            flushAndResetData(context)

            // This call is not wrapped locally. A throw lands in the catch below, and the listener
            // then receives a failed response.
            val userDeletionResponse = callDeleteUserApi(context)

            // Local data is cleared only after a successful response. On failure it is kept, and
            // the session cleared during the flush is not restored.
            if (userDeletionResponse.isSuccess) {
                sdkInstance.logger.log {
                    "deleteUser(): User Deletion is Successful, Clearing User Data "
                }
                // Notify all SDK modules that user deletion is complete
                CoreNotifier.notifyUserDeletionCompleted(sdkInstance)
                clearData(context)
                SdkModuleRegistry.getInstance(sdkInstance).clearUserData()
                StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter.deleteAll()

                // The session is reset last, after every local store has been emptied.
                UserSessionManager.getInstance(context, sdkInstance).resetSession()
            } else {
                sdkInstance.logger.log(1) {
                    "deleteUser(): User Deletion Failed"
                }
            }

            // The flag is cleared before the listener is posted, so the listener may start a new
            // deletion.
            updateUserDeletionInProgressState(false)

            // The listener always runs on the main thread, whichever thread called deleteUser.
            runOnMainThread {
                listener.onDeletionResult(userDeletionResponse)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag deleteUser(): "
            }
            // Always reset the progress flag even if errors occur
            // This ensures future deletion attempts can proceed
            updateUserDeletionInProgressState(false)
            runOnMainThread {
                // A failure response is built with a fresh request id, because no server response
                // exists on this path.
                listener.onDeletionResult(DeletionResponse(getRequestId(sdkInstance), false))
            }
        }
    }
}
