/*
 * Pairs a media Uri with a mutable playback volume; EMPTY uses Uri.EMPTY.
 */
package app.pip

import android.net.Uri

data class PictureInPictureSourceParams(
        val uri: Uri,
        var playbackVolume: Float = 1F
) {

    companion object {

        @JvmField
        val EMPTY = PictureInPictureSourceParams(Uri.EMPTY)
    }
}
