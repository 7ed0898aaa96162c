/*
 * Wraps an outcome as Success with data or Failure with an exception; Failure uses Nothing, so it
 * fits any Result type.
 */
package app.result

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val exception: Exception) : Result<Nothing>() {
        override fun toString(): String = "Error(exception=$exception)"
    }

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Failure -> "Error[exception=$exception]"
        }
    }
}
