/*
 * Carries a deletion request's id and whether it succeeded.
 */
package response

data class DeletionResponse(val requestId: String, val isSuccess: Boolean)
