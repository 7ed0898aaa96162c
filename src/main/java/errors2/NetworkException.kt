package errors2

/**
 * Carries only a message; no cause is attached, unlike WrappedException.
 */
open class NetworkException(msg: String) : Exception(msg) {

    /** Nothing came back from the network. */
    object Empty : NetworkException("Empty network response")

    object Other : NetworkException("Network error")
}
