/*
 * An outcome: SuccessResult carries data, and FailureResult a message that is empty by default.
 */
package app.model

sealed class Result<out T>

data class SuccessResult<T>(val data: T) : Result<T>()

data class FailureResult(val message: String = "") : Result<Nothing>()
