/*
 * Classifies media as video, picture, audio or unknown by extension, taken from either a file name
 * or a MIME type. Each entry carries a set of lowercase extensions, and both lookups test the sets
 * in the order video, picture, audio, falling back to UNKNOWN.
 */
package app.render

import app.android.getExtensionForMimeType
import java.io.File
import java.util.Locale

enum class MediaType2(val formats: Set<String>) {
    VIDEO(
        setOf("mp4", "mov")
    ),
    PICTURE(
        setOf("jpg", "gif", "heic", "raf", "nef", "cr2", "jpeg", "png", "bmp")
    ),
    AUDIO(
        setOf("mp3", "aac", "wav", "ogg", "m4a", "flac")
    ),
    /**
     * UNKNOWN has an empty set, so no extension matches it directly; it is reached only through
     * the else branches.
     */
    UNKNOWN(setOf());


    companion object MediaTypeDetector {

        fun fromFileName(fileName: String): MediaType2 {
            // File.extension is the text after the last dot of the name, so "clip.MP4" gives "mp4"
            // and VIDEO. English-locale lowercasing avoids locale-specific case rules, and a name
            // without a dot matches no set.
            val extension = File(fileName).extension.lowercase(Locale.ENGLISH)
            return when {
                extension in MediaType2.VIDEO.formats -> MediaType2.VIDEO
                extension in MediaType2.PICTURE.formats -> MediaType2.PICTURE
                extension in MediaType2.AUDIO.formats -> MediaType2.AUDIO
                else -> MediaType2.UNKNOWN
            }
        }

        fun fromMimeType(mimeType: String): MediaType2 {
            // Matches only if getExtensionForMimeType returns the lowercase forms used in the sets.
            val extension = getExtensionForMimeType(mimeType)

            // No extension appears in two sets, so the order of these checks doesn't change the
            // result.
            return when {
                extension in MediaType2.VIDEO.formats -> MediaType2.VIDEO
                extension in MediaType2.PICTURE.formats -> MediaType2.PICTURE
                extension in MediaType2.AUDIO.formats -> MediaType2.AUDIO
                else -> MediaType2.UNKNOWN
            }
        }


    }
}
