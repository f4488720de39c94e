package task

/**
 * How work is handed to an instance's TaskHandler.
 */
enum class TaskExecutionMode { SUBMIT_JOB, SUBMIT_RUNNABLE, EXECUTE_JOB, EXECUTE_RUNNABLE }
