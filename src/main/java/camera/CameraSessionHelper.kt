/*
 * Implements RecordingSession over the current draft's directory. The mp4 clips found there pass
 * through deleteInvalidFiles with emptyFileFilter, are sorted by date and become a camera Session.
 * getChunks stacks that session under lastSessionProvider's secondary and primary sessions when
 * they are present. Duration limits, saved tracks and clearing go through sessionSerializer.
 * hasEnoughSpace estimates the remaining recording time from free storage and an expected bitrate.
 */
package camera

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import app.android.isFileUrl
import app.extensions.deleteInvalidFiles
import app.extensions.deleteSubfiles
import app.media.MediaDurationReader
import app.media.MediaFileNameHelper
import app.media.RecordingParams
import app.media.VideoDetails
import app.media.duration.extractMediaInfo
import app.media.duration.emptyFileFilter
import app.media.gallery.DraftManager
import app.media.gallery.DualSource
import app.media.gallery.Session
import app.media.gallery.SessionSerializer
import app.media.gallery.SessionType
import app.media.gallery.TrackStore
import app.media2.AspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import java.io.File
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlin.math.floor

class CameraSessionHelper(
    private val draftManager: DraftManager,
    private val mediaFileNameHelper: MediaFileNameHelper,
    private val lastSessionProvider: DualSource,
    private val audioTrackHolder: TrackStore,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val sessionSerializer: SessionSerializer,
    private val context: Context,
    private val videoDurationExtractor: MediaDurationReader,
    private val aspectRatioProvider: AspectRatioProvider
) : RecordingSession {

    /**
     * The camera session sits at the bottom, then secondary, then primary, so pop returns the
     * primary session first when it exists.
     */
    override fun getChunks(): Stack<Session>
        {
            val sessions = Stack<Session>()
            sessions.push(loadCameraRecordings())

            lastSessionProvider.secondaryControl?.also { sessions.push(it) }
            lastSessionProvider.primaryControl?.also { sessions.push(it) }

            return sessions
        }

    /**
     * Reads the flow's current value on every call, so a change of draft changes which directory
     * later calls list, measure and clear.
     */
    override fun getOutputFile(): File = draftManager.currentDraftFlow.value.dir

    override fun getCurrentChunk(): Session = loadCameraRecordings()

    override fun getRecordedDuration(): Long? = sessionSerializer.getDuration()

    // Loads all recordings from disk and wraps them into a single Session
    private fun loadCameraRecordings(): Session {
        // Keeps files whose path ends with mp4; a null listFiles result, as for a missing or
        // unreadable directory, yields no clips.
        val recordings = getOutputFile().listFiles()
            ?.filter { it.path.endsWith("mp4") }?.toTypedArray() ?: emptyArray()
        val validRecordings = recordings.deleteInvalidFiles(emptyFileFilter)
            .map { it.toUri() }.toTypedArray()
        // Clips whose media info cannot be extracted come back null and are dropped after sorting.
        val videoDetails = mediaFileNameHelper.sortByDate(validRecordings).mapNotNull { uri ->
            uri.extractMediaInfo(context, videoDurationExtractor)
        }
        return Session(SessionType.CAMERA, videoDetails, audioTrackHolder.getTrack())
    }

    override fun hasEnoughSpace(captureDuration: Long, speed: Float): Boolean {
        val freeMemoryScaling = 0.5f
        val statFs = StatFs(getOutputFile().path)
        val availableBits = statFs.availableBytes * 8f
        val resolution = mediaResolutionProvider.getPreviewResolution()
        val expectedSize =
            mediaSizeResolver.resolveSize(resolution, aspectRatioProvider.provide())

        val videoBitRate = RecordingParams.estimateTotalBitrate(
            expectedSize.width, expectedSize.height, speed
        )
        // Treats the bitrate as bits per second and halves the result. For example, 1,000,000,000
        // free bytes is 8e9 bits; at 8,000,000 bits per second that gives 1000 s, halved to 500 s,
        // which is 500,000 ms. A captureDuration of 600,000 then returns false.
        val freeTime = floor(availableBits / videoBitRate * freeMemoryScaling).toLong()
        val availableMs = TimeUnit.MILLISECONDS.convert(freeTime, TimeUnit.SECONDS)
        return captureDuration <= availableMs
    }

    override fun finalizeRecording(
        sourceUri: Uri,
        clipTags: List<String>,
        realPipUsed: Boolean
    ) {
        sessionSerializer.saveTrackWithEffects(sourceUri, clipTags, realPipUsed)
    }

    override fun setMaxDuration(duration: Long) {
        sessionSerializer.setDuration(duration)
    }

    override fun setListener(videoDetails: VideoDetails) {
        // Deletes the file behind contentUri only when it is a file Uri, records contentUri with
        // sessionSerializer, then handles sourceUri the same way. A failed delete is only logged.
        if (videoDetails.contentUri.isFileUrl() && !videoDetails.contentUri.toFile().delete()) {
            Log.w("CameraSessionHelper", "File is not deleted")
        }

        sessionSerializer.saveTrackUri(videoDetails.contentUri)

        val artifactUri = videoDetails.sourceUri
        if (artifactUri != null && artifactUri.isFileUrl()) {
            if (!artifactUri.toFile().delete()) {
                Log.w("CameraSessionHelper", "File is not deleted")
            }
        }
    }

    override fun clearAll(): Boolean {
        Log.d("CameraSessionHelper", "Clear all recordings")
        // The serializer state is cleared first; the returned value reports only whether deleting
        // the directory's contents succeeded.
        sessionSerializer.clear()
        return getOutputFile().deleteSubfiles()
    }

    companion object
}
