package listeners

import response.DeletionResponse

/**
 * Told, on the main thread, how a request to delete the user ended.
 */
fun interface DeletionListener {
    fun onDeletionResult(response: DeletionResponse)
}
