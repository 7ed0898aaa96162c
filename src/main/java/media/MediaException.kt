package media

import com.fenriro.sdk.core.effects.Effect

/**
 * Why an effect chosen in the editor could not be put on the video.
 */
sealed class MediaException : Exception() {
    /** The effect is not offered any more. */
    object Unavailable : MediaException()

    /** The server did not hand the effect over. */
    object ServerException : MediaException()

    /** Putting the effect on the video failed; [data] is the effect that was being applied. */
    class Failed(val data: Effect) : MediaException()
}
