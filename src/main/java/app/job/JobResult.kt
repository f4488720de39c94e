package app.job

/**
 * Result of job
 */
sealed class JobResult {
  /**
   * Job task data.
   * @property tag job tag
   * @property isSynchronous boolean indicating if the job runs synchronously.
   */
  data class Job(val tag: String, val isSynchronous: Boolean) : JobResult()

  /**
   * Result without job task data.
   */
  class Empty : JobResult()
}
