/*
 * Maps a playback exception to an ErrorEvent that carries its error code name and a message.
 * ExoPlaybackException types choose the matching event, and any other type or exception becomes
 * Other.
 */
package app.music.player

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import video2.PlayerEvent.ErrorEvent

fun PlaybackException.toPlaybackError(): ErrorEvent {
    return when (this) {
        is ExoPlaybackException -> when (this.type) {
            ExoPlaybackException.TYPE_REMOTE -> ErrorEvent.Remote(this.errorCodeName, this.message)

            // For unexpected, renderer and source errors, the message comes from the wrapped cause
            // returned by the typed getter, not from this exception.
            ExoPlaybackException.TYPE_UNEXPECTED -> ErrorEvent.Unexpected(
                this.errorCodeName,
                this.unexpectedException.message
            )

            ExoPlaybackException.TYPE_RENDERER -> ErrorEvent.Renderer(this.errorCodeName, this.rendererException.message)

            ExoPlaybackException.TYPE_SOURCE -> ErrorEvent.Source(this.errorCodeName, this.sourceException.message)

            else -> ErrorEvent.Other(this.errorCodeName, this.message)
        }

        else -> ErrorEvent.Other(this.errorCodeName, this.message)
    }
}
