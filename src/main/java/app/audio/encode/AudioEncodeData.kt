package app.audio.encode

import android.net.Uri

/**
 * What audio an encoding gets: the sources mixed into its track and, unless [extraAudio] is
 * Uri.EMPTY, a file that receives the audio track alone as well. Without audio no track is made.
 */
class AudioEncodeData @JvmOverloads constructor(
    val sources: List<AudioSource>,
    val extraAudio: Uri,
    val hasAudio: Boolean = sources.isNotEmpty(),
) {
    companion object {
        /** An audio track made by the encoder factory, also written to [extraAudio] when given. */
        @JvmStatic
        fun ofExtraAudio(extraAudio: Uri) = AudioEncodeData(emptyList(), extraAudio, true)

        /** No audio track. */
        @JvmStatic
        fun empty() = AudioEncodeData(emptyList(), Uri.EMPTY, false)
    }
}
