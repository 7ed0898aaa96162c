package app.media2

import android.net.Uri

interface MediaMetadataSource {
    /**
     * Only getMetadata suspends; getDuration blocks its caller.
     */
    suspend fun getMetadata(uri: Uri, reduce: Boolean): AudioSamples?
    fun getDuration(uri: Uri): Long
}
