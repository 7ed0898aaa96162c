/*
 * Lets the user pick a cover for the edited video. It can play the video through a pooled player
 * and save a frame to the cache, or import a validated gallery image by copying it into the cache
 * directory. Either way the Uri is published through savedUriState and savedPhotoState. Thumbnail
 * metadata arrives in onMeta, which maps each video range to its first index in the flat list that
 * onThumbs emits on framesFlow. The player and the thumbnail collector both read their setup from
 * exportParamsHolder.config and do nothing when it is null. releasePlayer returns the player to
 * the pool.
 */
package app.cover

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.R
import app.android.isEmptyOrNull
import app.editor.LoadResult
import app.editor.ThumbCollectorRegistry
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.effects.BaseViewModel
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult
import app.media2.ClickThrottle
import app.ui.Event
import com.fenriro.sdk.ve.thumbs.CollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorCallback
import com.fenriro.sdk.ve.thumbs.ThumbHandler
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import video2.PlayerEvent
import video2.PlayerPool
import video2.VideoPlayer

internal class CoverImageViewModel(
    private val context: Context,
    private val sessionHelper: EditorApi,
    private val exportParamsHolder: ConfigHolder,
    private val mediaDataGalleryValidator: UriValidator,
    private val videoPlayerProvider: PlayerPool,
    val actionHandler: ClickThrottle,
    private val thumbCollectorsCache: ThumbCollectorRegistry
) : BaseViewModel(), ThumbCollectorCallback {

    /**
     * Latest cover load state, starting at Empty; Success carries the frame or image Uri.
     */
    private val savedPhotoState = MutableLiveData<Event<LoadResult>>(Event(LoadResult.Empty))
    /**
     * Current cover Uri; Uri.EMPTY means there is none, and pickExternalPhoto and resetSeek test
     * for it.
     */
    private val savedUriState = MutableLiveData<Uri>(Uri.EMPTY)
    private val coverState = MutableLiveData<ResultVideoThumbsMeta>()

    /**
     * Maps each video range's uuid to the index of its first thumb in the flat list emitted on
     * framesFlow; every onMeta call rebuilds it.
     */
    private var frameMap: Map<ParcelUuid, Int> = emptyMap()
    /**
     * With replay = 1 and DROP_OLDEST, tryEmit never fails, and a new collector gets the latest
     * frame list at once.
     */
    private val framesFlow = MutableSharedFlow<List<Bitmap?>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val errorState = MutableLiveData<Event<String>>()
    val imageUri: LiveData<Uri> = savedUriState
    val savedState: LiveData<ResultVideoThumbsMeta> = coverState
    val photoResult: LiveData<Event<LoadResult>> = savedPhotoState
    val errorMessage: LiveData<Event<String>> = errorState

    private val thumbsListener = ThumbHandler(this)
    private var thumbsCollector: CollectorHandler? = null
    /**
     * Last requested position, kept so that a player acquired later by initPlayer starts there.
     */
    private var seekPosition = 0L
    /**
     * Set by a successful importImage and cleared by clearImport; while it is set, resetSeek keeps
     * the imported Uri.
     */
    private var importing = false
    private var player: VideoPlayer? = null

    override fun onMeta(result: ResultVideoThumbsMeta) {
        // Index of the first thumb of each video range within the combined list
        val startFrameIndex = listOf(0) + result.videoRangesThumbsMeta.dropLast(1).map { it.thumbsCount }.run {
            // Running sum over every count except the last. For counts 3, 5, 2 the sums are 3, 8,
            // so with the leading 0 the start indices are 0, 3, 8.
            var accum = 0
            map { item ->
                accum += item
                accum
            }
        }
        // zip stops at the shorter list, so with no ranges the lone leading 0 is dropped and
        // frameMap is empty.
        frameMap = (result.videoRangesThumbsMeta.map { it.uuid } zip startFrameIndex).toMap()
        // This sets value directly, so onMeta must be called on the main thread.
        coverState.value = result
    }

    override fun onThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
        // frameMap's indices line up with this list only if the map iterates in range order.
        val allFrames = data.values.flatten()
        framesFlow.tryEmit(allFrames)
    }

    private fun cancelThumbs() {
        thumbsCollector?.reset()
    }

    fun initPlayer(surfaceHolder: SurfaceHolder) {
        // With no config there is nothing to play, so the call does nothing.
        val exportParams = exportParamsHolder.config ?: return
        // A ready player is kept, so repeated calls do nothing until the player is released or not
        // ready.
        if (player == null || !player!!.isReady()) {
            player?.let { videoPlayerProvider.recycle(it) }
            player = videoPlayerProvider.acquire(exportParams.coverFrameSize)
            if (player!!.isReady()) {
                player!!.setAudioEnabled(true)
                player!!.setListener(playerListener)
                player!!.setSurface(surfaceHolder)
                player!!.setOverlays(exportParams.effects.getEffectList())
                player!!.setVideoRanges(exportParams.videoRanges.data, 0)
                // Applies the stored position so a newly acquired player resumes where the user
                // left it.
                seekTo(seekPosition)
            } else {
                // The unready player stays assigned; the next call returns it to the pool and acquires again.
                val message = context.resources.getString(R.string.error_editor_player_initializer)
                errorState.value = Event(message)
            }
        }
    }

    fun resetCover() {
        savedPhotoState.value = Event(LoadResult.Empty)
    }

    /**
     * An existing cover Uri is published again as Success. If there is none and a player exists,
     * this emits Loading and calls prepare, and the frame then arrives through
     * playerListener.onFrame. With no player it emits Idle.
     */
    fun pickExternalPhoto() {
        val uri = savedUriState.value ?: Uri.EMPTY
        if (uri != Uri.EMPTY) {
            savedPhotoState.value = Event(LoadResult.Success(uri))
            savedUriState.value = uri
        } else {
            if (player == null) {
                savedPhotoState.value = Event(LoadResult.Idle)
            } else {
                savedPhotoState.value = Event(LoadResult.Loading)
                player?.prepare()
            }
        }
    }

    fun clearImport() {
        savedUriState.value = Uri.EMPTY
        importing = false
    }

    fun isImporting(): Boolean {
        return importing
    }

    fun getFramesFlow(): SharedFlow<List<Bitmap?>> {
        return framesFlow.asSharedFlow()
    }

    fun importImage(source: Uri?, contentResolver: ContentResolver): Boolean {
        // A missing source means there is nothing to import, which counts as success.
        if (source == null || source.isEmptyOrNull()) {
            return true
        }
        // A rejected file returns false and leaves the import state unchanged.
        if (mediaDataGalleryValidator.validate(source) != ValidationResult.VALID_FILE) {
            return false
        }
        importing = true
        val outputDir = context.cacheDir
        // The returned copy's Uri becomes the cover Uri that pickExternalPhoto later publishes
        // again.
        val imageSaved = sessionHelper.copyUriToDirectory(source, outputDir, contentResolver)
        savedUriState.value = imageSaved
        return true
    }

    fun releasePlayer(surfaceHolder: SurfaceHolder) {
        // Thumbnail collection stops first; the player then goes back to the pool, and initPlayer
        // must acquire a new one.
        cancelThumbs()
        player?.clearSurface(surfaceHolder)
        player?.let {
            videoPlayerProvider.recycle(it)
        }
        player = null
    }

    fun resetSeek() {
        if (!importing) {
            savedUriState.value = Uri.EMPTY
        }
        seekPosition = 0L
    }

    fun generateThumbs(numThumbsExtra: Int) {
        val exportParams = exportParamsHolder.config ?: return
        cancelThumbs()
        // Zero width and height, numPerScreen taken from the argument, and no limit on total
        // duration.
        val thumbsConfig = ThumbRequestParams.ThumbsConfig(
            width = 0,
            height = 0,
            numPerScreen = numThumbsExtra.toDouble(),
            maxTotalDurationMs = Long.MAX_VALUE
        )
        // One request per video range, using the range's mediaId as its uuid and its play bounds
        // as the time range.
        val videoRequestParams = exportParams.videoRanges.data.map { input ->
            ThumbRequestParams.ThumbVideoRequestParams(
                uuid = input.mediaId,
                uri = input.contentUri,
                videoTimeRangeMs = input.playFromMs..input.playToMs,
                rotation = input.rotation
            )
        }
        val requestParams = ThumbRequestParams(
            config = thumbsConfig,
            videoRequestParams = videoRequestParams
        )

        // The collector is looked up under a fixed key. If none is returned, thumbsCollector stays
        // null and collectAll is skipped.
        thumbsCollector = thumbCollectorsCache.getOrCreateCollector(
            "CoverImageViewModel",
            thumbsListener
        )?.apply {
            requestParams(requestParams)
        }
        thumbsCollector?.collectAll()
    }

    fun seekTo(position: Long) {
        // Stored even when there is no player, so initPlayer can apply it later.
        seekPosition = position
        // The player takes an Int, so the position must fit in an Int of milliseconds. The
        // player's setRotation is its seek (its implementation hands the value to seekTo).
        player?.setRotation(position.toInt())
    }

    /**
     * Unlike value, postValue can be called from any thread, so these callbacks do not need the
     * main thread.
     */
    private val playerListener = object : VideoPlayer.VideoPlayerListener {

        override fun onFrame(bmp: Bitmap) {
            // A failed save still publishes Uri.EMPTY as a Success.
            val uri = sessionHelper.saveBitmapToCache(bmp) ?: Uri.EMPTY
            savedUriState.postValue(uri)
            val result = LoadResult.Success(uri)
            savedPhotoState.postValue(Event(result))
        }

        // Every player event is treated as a playback error, then logged and shown to the user.
        override fun onEvent(error: PlayerEvent) {
            Log.e("CoverImageViewModel", "Playback error: $error")
            val string = context.resources.getString(R.string.error_video_playback)
            errorState.postValue(Event(string))
        }
    }

    companion object {
    }
}
