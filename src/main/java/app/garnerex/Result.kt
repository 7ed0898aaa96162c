/*
 * Wraps an outcome, either a non-null value on Success or an ApiException on Failure.
 */
package app.garnerex

sealed class Result<out T> {
  data class Success<out T : Any>(val data: T) : Result<T>()
  data class Failure(val exception: ApiException) : Result<Nothing>()
}
