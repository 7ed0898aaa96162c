package app.editor2

/**
 * A failed download from a remote effect source: no network, a server error, or the file could
 * not be written.
 */
sealed class RemoteSourceException : Exception() {
    class NetworkError : RemoteSourceException()
    class ServerError : RemoteSourceException()
    class FileError : RemoteSourceException()
}
