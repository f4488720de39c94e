/*
 * Drives the debugger screen's state. Each public action submits work to sdkInstance.taskHandler,
 * reads or writes settings, the session id and logged events through the repository, and publishes
 * the results through four MutableLiveData fields that callers see only as LiveData. Construction
 * runs initialize(), which either restores the still-active saved window or starts a fresh one
 * through enableDebuggerLogs. Enabling and extending both set the expiry DEBUG_ENABLE_TIME past
 * now and store a new session id, while disabling deletes the stored settings and logs. Because
 * tasks run off the main thread, values are posted and reach observers later, and each task logs
 * and swallows its own errors.
 */
package debugger.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.logger.LogUtils
import inapp.entity.TestInAppEventEntity
import model.SdkInstance
import repository.DebuggerRepository
import app.model.logging.DebuggerSettings
import state.DebuggerState
import utils.Clock
import java.util.UUID

internal class DebuggerViewModel(
    private val logLevel: Int,
    private val sdkInstance: SdkInstance,
    private val repository: DebuggerRepository
) : ViewModel() {
    private val logTag = "SDKDebugger_2.4.0_DebuggerViewModel"

    /**
     * Starts at LOADING, so observers show a loading state until the first task posts ENABLED or
     * DISABLED.
     */
    private val loadingState = MutableLiveData(DebuggerState.LOADING)
    private val currentSettings = MutableLiveData<DebuggerSettings>()
    private val loggedEvents = MutableLiveData<List<TestInAppEventEntity>>()
    private val remainingTime = MutableLiveData<Long>()

    /**
     * Each getter exposes its backing field read-only, so only this class can change the values.
     */
    val currentSettingsLiveData: LiveData<DebuggerSettings>
        get() = currentSettings
    val loadingStateLiveData: LiveData<DebuggerState>
        get() = loadingState
    val loggedEventsLiveData: LiveData<List<TestInAppEventEntity>>
        get() = loggedEvents
    val remainingTimeLiveData: LiveData<Long>
        get() = remainingTime

    /**
     * Runs on every construction, so a recreated ViewModel reads the saved settings again instead
     * of keeping older state.
     */
    init {
        initialize()
    }

    fun initialize() {
        sdkInstance.taskHandler.submit {
            try {
                sdkInstance.logger.log {
                    "$logTag init(): "
                }
                val settings = repository.getSettings()

                // While the saved window is still active it is kept, with its events. Otherwise a
                // new window starts with the constructor's logLevel, and enableDebuggerLogs posts
                // its own settings and ENABLED state from a separate task, and clears the events.
                if (LogUtils.isDebuggerLogEnabled(settings, Clock.currentMillis())) {
                    loadingState.postValue(DebuggerState.ENABLED)
                    currentSettings.postValue(settings)
                    remainingTime.postValue(repository.getRemainingTime())
                    loggedEvents.postValue(repository.getLoggedEvents())
                } else {
                    enableDebuggerLogs(logLevel)
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$logTag init(): "
                }
            }
        }
    }

    fun updateDebuggerExpiry(logLevel: Int) {
        sdkInstance.taskHandler.submit {
            try {
                sdkInstance.logger.log {
                    "$logTag updateDebuggerExpiry(): "
                }
                // Now plus 7,200,000 ms: a call at 1,000 ms gives expiryTime 7,201,000.
                val expiryTime = Clock.currentMillis() + DEBUG_ENABLE_TIME

                currentSettings.postValue(
                    DebuggerSettings(
                        logLevel = logLevel,
                        isEnabled = true,
                        expiryTime = expiryTime
                    )
                )

                // Saved at once: the value posted above reaches currentSettings only later, on the
                // main thread.
                repository.saveSettings(
                    DebuggerSettings(
                        logLevel = logLevel,
                        isEnabled = true,
                        expiryTime = expiryTime
                    )
                )
                // Unlike enableDebuggerLogs, this keeps the stored logs and leaves loadingState as
                // it is; it only moves the expiry and starts a new session id.
                repository.setSessionId(createSessionId())
                remainingTime.postValue(repository.getRemainingTime())
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$logTag updateDebuggerExpiry(): "
                }
            }
        }
    }

    fun disableDebuggerLogs() {
        sdkInstance.taskHandler.submit {
            try {
                sdkInstance.logger.log {
                    "$logTag disableDebuggerLogs(): "
                }
                val settings = DebuggerSettings.defaultSettings()

                // Settings are deleted rather than saved as defaults, and the remaining time is
                // read after the deletion, so it reflects the emptied store.
                repository.deleteSettings()
                repository.deleteLogs()

                currentSettings.postValue(settings)
                remainingTime.postValue(repository.getRemainingTime())
                loadingState.postValue(DebuggerState.DISABLED)
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$logTag disableDebuggerLogs(): "
                }
            }
        }
    }

    fun enableDebuggerLogs(logLevel: Int) {
        sdkInstance.taskHandler.submit {
            try {
                sdkInstance.logger.log {
                    "$logTag enableDebuggerLogs(): logLevel = $logLevel"
                }
                val settings = DebuggerSettings(
                    logLevel = logLevel,
                    isEnabled = true,
                    expiryTime = Clock.currentMillis() + DEBUG_ENABLE_TIME
                )
                // Each enable starts a new session and clears earlier logs, so events from a
                // previous window are dropped.
                repository.setSessionId(createSessionId())
                repository.saveSettings(settings)
                repository.clearLogs()
                // Values are posted only after all repository writes succeed; if any write throws,
                // nothing is posted and the state stays as it was.
                currentSettings.postValue(settings)
                remainingTime.postValue(repository.getRemainingTime())
                loadingState.postValue(DebuggerState.ENABLED)
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$logTag enableDebuggerLogs(): "
                }
            }
        }
    }

    /**
     * Joins the current millis and a random UUID with a dash, e.g. millis 5000 gives "5000-"
     * followed by the UUID text.
     */
    fun createSessionId(): String = Clock.currentMillis().toString() + "-" + UUID.randomUUID().toString()

    companion object {
        // 2 × 60 × 60 × 1000 = 7,200,000 ms.
        private const val DEBUG_ENABLE_TIME = 2 * 60 * 60 * 1000L // 2 hours
    }
}
