package tasks

import app.thread.NamedThreadFactory
import app.thread.ThreadNames
import model.SdkInstance
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs an instance's work on SDK threads: execute runs tasks one after another on one thread,
 * submit runs them at once on a pool.
 */
class TaskHandler(sdkInstance: SdkInstance) {
    private val instanceName = sdkInstance.instanceMeta.instanceName
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(
        NamedThreadFactory.create(ThreadNames.buildSdkTag("Executor", instanceName))
    )
    private val pool: ExecutorService = Executors.newCachedThreadPool(
        NamedThreadFactory.create(ThreadNames.buildSdkTag("Submit", instanceName))
    )

    fun execute(task: SdkTask) = executeRunnable(task.runnable)

    fun execute(runnable: Runnable) = executeRunnable(runnable)

    fun executeRunnable(runnable: Runnable) = executor.execute(runnable)

    fun submit(task: SdkTask) = submitRunnable(task.runnable)

    fun submit(runnable: Runnable) = submitRunnable(runnable)

    fun submitRunnable(runnable: Runnable) = pool.execute(runnable)
}
