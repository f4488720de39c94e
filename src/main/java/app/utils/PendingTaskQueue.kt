package app.utils

import app.logger.Logger

/**
 * Runs a task at once when [canRun] allows, else keeps it until [flush].
 */
class PendingTaskQueue(private val tag: String, private val canRun: () -> Boolean) {
    private val tasks = ArrayList<() -> Unit>()

    fun add(task: () -> Unit) {
        val runNow = synchronized(tasks) {
            if (canRun()) true else {
                tasks.add(task)
                false
            }
        }
        if (runNow) task()
    }

    /**
     * Runs the kept tasks in the order they came.
     */
    fun flush() {
        val pending = synchronized(tasks) { tasks.toList().also { tasks.clear() } }
        Logger.log { "$tag flush() : ${pending.size} tasks" }
        pending.forEach { it() }
    }

    fun clear() = synchronized(tasks) { tasks.clear() }
}
