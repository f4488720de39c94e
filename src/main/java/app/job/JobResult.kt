package app.job

/**
 * Result of job
 */
sealed class JobResult {
  /**
   * Job task data.
   * @property jobTag job tag
   * @property isSingleInstanceJob boolean indicating if the job is single instance job or not.
   */
  data class JobTaskData(val jobTag: String, val isSingleInstanceJob: Boolean) : JobResult()

  /**
   * Result without job task data.
   */
  class JobResultNone : JobResult()
}
