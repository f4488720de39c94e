/*
 * Process-wide singleton that attaches the app's lifecycle hooks and runs the work tied to moving
 * between foreground and background. initialise adds a ProcessLifecycleObserver on the main thread
 * and registers a GlobalActivityObserver. Each is held in a field guarded by lockObject, so repeat
 * calls register nothing new. onAppForeground and onAppBackground set AppState.isAppForeground at
 * once and hand the real work to a pending task queue. That queue is built with
 * isAnyInstanceEnabled as its check and is flushed by onSDKInitialized. deInitialise tears
 * everything down only when at most one instance is registered.
 */
package app.lifecycle

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.logger.Logger
import app.notifier.CoreNotifier
import app.sync.RequestDispatcher
import app.core.InstanceRegistry
import core.storage.StorageFactory
import app.storage.GlobalStorage
import app.state.AppState
import app.listeners.BackgroundListener
import app.exceptions.MissingDependencyException
import app.reporting.ExceptionReporter
import app.utils.PendingTaskQueue
import utils.ThreadUtils
import java.util.Collections

internal object LifecycleManager {

    /**
     * Null means not registered; it is set and cleared only while lockObject is held, which also
     * guards processObserver.
     */
    private var activityObserver: GlobalActivityObserver? = null
    private var processObserver: ProcessLifecycleObserver? = null
    /**
     * Synchronized so listeners can be added from any thread; being a set, adding an equal
     * listener twice keeps one entry.
     */
    private val listeners = Collections.synchronizedSet(mutableSetOf<BackgroundListener>())
    private val lockObject = Any()
    /**
     * Used only around the flush in onSDKInitialized, so overlapping calls flush one at a time.
     */
    private val initLock = Any()
    private val pendingTaskQueue =
        PendingTaskQueue(tag = "Core_LifecycleManagerPendingTaskQueue") {
            // Evaluated by the queue itself; it is true as soon as any registered instance has its
            // config enabled.
            isAnyInstanceEnabled()
        }

    internal fun initialise(application: Application) {
        Logger.log { "Core_LifecycleManager initialiseObservers() : " }
        // The process observer may be posted to the main thread, so the activity observer can end
        // up registered before it.
        registerForApplicationLifecycle(application.applicationContext)
        registerActivityLifecycleObserver(application)
    }

    internal fun deInitialise(application: Application) {
        try {
            // With more than one registered instance, the observers, listeners and queued
            // tasks are left in place for the other instances.
            if (hasMultipleInstances()) {
                Logger.log { "Core_LifecycleManager deInitialiseObservers(): skipping de-initialisation" }
                return
            }
            Logger.log { "Core_LifecycleManager deInitialiseObservers(): " }
            // Always posted, even when already on the main thread, so this removal runs after
            // deInitialise returns and re-checks the instance count at that time.
            ThreadUtils.postOnMainThread {
                removeProcessLifecycleObserver(application.applicationContext)
            }
            unRegisterActivityLifecycleObserver(application)
            removeAllBackgroundListeners()
            // Tasks still waiting, such as queued foreground or background work, are discarded.
            pendingTaskQueue.clear()
        } catch (e: Throwable) {
            Logger.log(1, e) {
                "Core_LifecycleManager deInitialiseObservers() : "
            }
        }
    }

    /**
     * Listeners stay until deInitialise clears the whole set; there is no per-listener removal.
     */
    internal fun addListener(listener: BackgroundListener) {
        listeners.add(listener)
    }

    /**
     * Called once the SDK has been initialised; flushes the pending task queue.
     */
    fun onSDKInitialized() {
        try {
            Logger.log { "Core_LifecycleManager onSDKInitialized() : " }
            // flush the pending tasks
            synchronized(initLock) {
                pendingTaskQueue.flush()
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "Core_LifecycleManager onSDKInitialized() : " }
        }
    }

    private fun registerForApplicationLifecycle(context: Context) {
        try {
            Logger.log { "Core_LifecycleManager registerForApplicationLifecycle() : " }
            // ProcessLifecycleOwner's lifecycle accepts addObserver only on the main thread, hence
            // the hop when called from elsewhere.
            if (ThreadUtils.isMainThread()) {
                addProcessLifecycleObserver(context)
            } else {
                Logger.log { "Core_LifecycleManager registerForApplicationLifecycle() : posting on main thread" }
                ThreadUtils.postOnMainThread {
                    addProcessLifecycleObserver(context)
                }
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "Core_LifecycleManager registerForApplicationLifecycle() : " }
        }
    }

    private fun registerActivityLifecycleObserver(application: Application) {
        try {
            Logger.log { "Core_LifecycleManager registerActivityLifecycleObserver() : " }
            synchronized(lockObject) {
                // A second initialise while registered returns here, so the app never holds two
                // GlobalActivityObservers from this object.
                if (activityObserver != null) {
                    Logger.log { "Core_LifecycleManager registerActivityLifecycleObserver() : observer already registered" }
                    return
                }
                Logger.log { "Core_LifecycleManager registerActivityLifecycleObserver() : adding observer" }
                activityObserver = GlobalActivityObserver()
                application.registerActivityLifecycleCallbacks(activityObserver)
            }
        } catch (t: Throwable) {
            Logger.log(1, t) { "Core_LifecycleManager registerActivityLifecycleObserver() : " }
        }
    }

    private fun addProcessLifecycleObserver(context: Context) {
        try {
            Logger.log { "Core_LifecycleManager addProcessLifecycleObserver() : " }
            synchronized(lockObject) {
                if (processObserver != null) {
                    Logger.log { "Core_LifecycleManager addProcessLifecycleObserver() : observer already added" }
                    return
                }
                val observer = ProcessLifecycleObserver(context)
                Logger.log { "Core_LifecycleManager addProcessLifecycleObserver() : adding observer" }
                // The field is set only after addObserver succeeds, so a failed attempt leaves it
                // null and a later initialise tries again.
                ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
                processObserver = observer
            }
        } catch (t: Throwable) {
            Logger.log(1, t) { "Core_LifecycleManager addProcessLifecycleObserver() : " }
            // A MissingDependencyException is reported with a predicate that is false when the
            // caught throwable is a NoClassDefFoundError.
            ExceptionReporter.report(
                MissingDependencyException("lifecycle-process library is missing"),
                predicate = {
                    t !is NoClassDefFoundError
                }
            )
        }
    }
    private fun hasMultipleInstances(): Boolean {
        // Zero or one registered instance counts as single, so teardown proceeds in both cases.
        return InstanceRegistry.getAllInstances().size > 1
    }

    internal fun onAppForeground(context: Context) {
        try {
            Logger.log { "Core_LifecycleManager onAppForeground() : Application in foreground." }
            // The flag changes immediately, but the queued task re-reads it when it runs. For
            // example, foreground then background before a flush leaves the flag false, so the
            // foreground task does nothing and only the background task acts.
            AppState.isAppForeground = true
            postTask {
                if (AppState.isAppForeground) {
                    Logger.log { "Core_LifecycleManager onAppForeground() : Executing App foreground task" }
                    RequestDispatcher.resume(context)
                    CoreNotifier.notifyAppForeground()
                    Logger.log { "Core_LifecycleManager onAppForeground() : Executed App foreground task" }
                }
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "Core_LifecycleManager onAppForeground() : " }
        }
    }

    internal fun onAppBackground(context: Context) {
        Logger.log { "Core_LifecycleManager onAppBackground() : Application goes to background." }
        AppState.isAppForeground = false
        postTask {
            // Same re-check as the foreground task, so a quick return to the foreground cancels
            // this work if the queue has not run it yet.
            if (!AppState.isAppForeground) {
                Logger.log { "Core_LifecycleManager onAppBackground() : Executing App background task" }
                RequestDispatcher.pause(context)
                // The dispatcher is paused before listeners and the notifier hear of the
                // background move; the first-open flag is cleared last.
                notifyListeners(context)
                CoreNotifier.notifyAppBackground()
                updateFirstOpenStatus(context)
                Logger.log { "Core_LifecycleManager onAppBackground() : Executed App background task" }
            }
        }
    }

    private fun updateFirstOpenStatus(context: Context) {
        try {
            Logger.log { "Core_LifecycleManager updateFirstOpenStatus(): Updating is First App open Status" }
            val storageProvider = GlobalStorage.sharedCache
            // Written only the first time the app goes to the background; later calls read false
            // and skip the write.
            if (storageProvider.isFirstOpen(context)) {
                Logger.log { "Core_LifecycleManager updateFirstOpenStatus(): Storing isFirstAppOpen as false." }
                storageProvider.setFirstOpen(
                    context = context,
                    firstOpen = false
                )
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "Core_LifecycleManager updateFirstOpenStatus(): " }
        }
    }

    private fun notifyListeners(context: Context) {
        try {
            // Iterating a copy means the synchronized set is not locked during callbacks, and a
            // listener added meanwhile does not disturb the loop.
            listeners.toList().forEach {
                try {
                    // Each listener has its own try, so one failing listener does not stop the
                    // rest from being told.
                    it.onAppBackground(context)
                } catch (t: Throwable) {
                    Logger.log(1, t) { "Core_LifecycleManager notifyListeners() : " }
                }
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "Core_LifecycleManager notifyListeners() : " }
        }
    }

    private fun unRegisterActivityLifecycleObserver(application: Application) {
        try {
            Logger.log { "Core_LifecycleManager unRegisterActivityLifecycleObserver() : " }
            synchronized(lockObject) {
                // Re-checked under the lock, because another instance may have been registered
                // since deInitialise checked.
                if (hasMultipleInstances()) {
                    Logger.log { "Core_LifecycleManager unRegisterActivityLifecycleObserver(): skipping removing observer" }
                    return
                }
                activityObserver?.let {
                    Logger.log { "Core_LifecycleManager unRegisterActivityLifecycleObserver() : removing observer" }
                    application.unregisterActivityLifecycleCallbacks(it)
                    // Clearing the field lets a later initialise register a fresh observer.
                    activityObserver = null
                }
            }
        } catch (t: Throwable) {
            Logger.log(1, t) { "Core_LifecycleManager unRegisterActivityLifecycleObserver() : " }
        }
    }

    private fun removeAllBackgroundListeners() {
        Logger.log { "Core_LifecycleManager removeAllBackgroundListeners(): " }
        listeners.clear()
    }

    private fun removeProcessLifecycleObserver(context: Context) {
        try {
            Logger.log { "Core_LifecycleManager removeProcessLifecycleObserver() : " }
            synchronized(lockObject) {
                if (hasMultipleInstances()) {
                    Logger.log { "Core_LifecycleManager removeProcessLifecycleObserver(): skipping removing observer" }
                    return
                }
                processObserver?.let {
                    Logger.log { "Core_LifecycleManager removeProcessLifecycleObserver() : removing observer" }
                    ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
                    // Cleared likewise, so addProcessLifecycleObserver will add an observer again
                    // on the next initialise.
                    processObserver = null
                }
            }
        } catch (t: Throwable) {
            Logger.log(1, t) { "Core_LifecycleManager removeProcessLifecycleObserver() : " }
        }
    }

    private fun isAnyInstanceEnabled(): Boolean {
        // Returns at the first enabled instance; an empty registry, or one with every instance
        // disabled, gives false.
        for ((_, value) in InstanceRegistry.getAllInstances()) {
            val repository = StorageFactory.storageFor(value)
            if (repository.config.isEnabled) {
                return true
            }
        }
        return false
    }

    /**
     * Adds a task to the pending task queue.
     *
     * @param task Task to be executed.
     */
    fun postTask(task: () -> Unit) {
        // Foreground and background work both pass through this one queue, and each task reads
        // AppState.isAppForeground when it runs, not when it was added.
        pendingTaskQueue.add(task)
    }
}
