package app.media2

import android.net.Uri

interface MediaMetadataSource {
    /**
     * Only getMetadata accepts a null uri and suspends; getDuration blocks its caller.
     */
    suspend fun getMetadata(uri: Uri?, reduce: Boolean): AudioSamples
    fun getDuration(uri: Uri): Long
}
