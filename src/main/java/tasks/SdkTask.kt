package tasks

/**
 * A unit of work for an instance's [TaskHandler].
 */
class SdkTask(val tag: String, val isSynchronous: Boolean, val runnable: Runnable) {
    constructor(tag: String, asyncTask: Boolean, block: () -> Unit) : this(tag, !asyncTask, Runnable(block))
}
