package app.network

/**
 * The backend's answer to a request: its body on a 2xx status, otherwise the status and body.
 */
sealed class ApiResponse

data class SuccessResponse(val body: String) : ApiResponse()

data class ErrorResponse(val code: Int, val body: String) : ApiResponse()
