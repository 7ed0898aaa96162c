/*
 * An Exception carrying only a message; CacheFileProvider.file declares it as a possible failure.
 */
package app.media.gallery

class FileStoreException(msg: String) : Exception(msg)
