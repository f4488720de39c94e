package inapp.entity

import app.nortavan.NortaVanBatch

/**
 * Entity representation of a test in-app campaign batch
 */
data class NortaVanBatchEntity(
    val id: Long,
    var payload: NortaVanBatch,
    val batchId: String,
)
