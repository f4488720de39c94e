package inapp.entity

import app.testinapp.TestInAppBatch

/**
 * Entity representation of a test in-app campaign batch
 */
data class TestInAppBatchEntity(
    val id: Long,
    var payload: TestInAppBatch,
    val batchId: String,
)
