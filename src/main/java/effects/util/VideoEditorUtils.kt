/*
 * Builds a VideoRecordRange for a media URI. It reads the duration, clamps the requested window to
 * it, and returns null when the duration cannot be read. Dependencies come through Koin.
 */
package effects.util

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.domain.VideoRecordRange
import java.io.IOException
import app.media2.ViewMode
import app.media.MediaDurationReader
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import app.render.FaceArCapability
import app.media.gallery.UriValidator

object VideoEditorUtils : KoinComponent {

    /**
     * Resolved lazily through Koin on first access.
     */
    private val faceArCapability: FaceArCapability by inject()

    private val videoDataValidator: UriValidator by inject(named("videoDataValidator"))

    private val imageDataValidator: UriValidator by inject(named("imageDataValidator"))

    /**
     * Evaluated once at object initialization, which forces faceArCapability to resolve as soon as
     * the object is first used.
     */
    private val isFaceArSupported = faceArCapability.isSupported()

    @JvmStatic
    fun createRecordRange(
        sourceUri: Uri,
        context: Context,
        playFromMs: Long = 0,
        playToMs: Long? = null,
        rotation: Rotation = Rotation.ROTATION_0,
        pipApplied: Boolean,
    ): VideoRecordRange? {
        try {
            // A new reader is created per call. Its IllegalArgumentException and IOException are
            // caught below; any other exception propagates to the caller.
            val durationMs = MediaDurationReader().getDurationMs(context, sourceUri)

            // Negative starts become 0. The end defaults to the full duration and never exceeds
            // it: a duration of 8000 with playToMs 10000 gives 8000.
            val from = playFromMs.coerceAtLeast(0L)
            val to = (playToMs ?: durationMs).coerceAtMost(durationMs)

            // Speed is fixed at 1 and the view mode at GALLERY, whatever the source.
            return VideoRecordRange(
                playFromMs = from,
                playToMs = to,
                speed = 1f,
                sourceUri = sourceUri,
                rotation = rotation,
                type = ViewMode.GALLERY,
                durationMs = durationMs,
                pipApplied = pipApplied,
            )
        } catch (e: IllegalArgumentException) {
            Log.w("VideoEditorUtils", "Cannot select track in MediaExtractor: $sourceUri")
        } catch (e: IOException) {
            Log.w("VideoEditorUtils", "Cannot extract duration of file: $sourceUri")
        }
        // Reached only after one of the two caught exceptions has been logged.
        return null
    }
}
