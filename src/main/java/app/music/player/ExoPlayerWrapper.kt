/*
 * Plays a list of video ranges through ExoPlayer as one clipped, repeating playlist and hands each
 * decoded frame, drawn into an external GL texture through a SurfaceTexture, to a FrameSource
 * together with per-range DecodeParams. initialize builds the texture, surface and player;
 * getFramesForRanges then stores the ranges, attaches the frame listener on the calling thread's
 * Looper and loads the concatenated source, so frames reach the FrameSource only after both calls.
 * Each frame also re-evaluates the speed effects. Player state changes, errors and wrap-arounds go
 * to the PlayerCore.PlayerListener and to a MusicEffectController, and runWhenLicensed tears
 * everything down.
 */
package app.music.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.Surface
import app.player.FrameSink
import app.player.FrameSource
import app.player.PlayerCore
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.DecodeParams
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoSize
import effect.timed.SpeedTimedEffect
import effects.util.DurationHelper
import gl.GlUtils
import video.sumDurations
import video2.PlaybackState
import java.io.IOException
import kotlin.math.abs
import kotlin.math.min

class ExoPlayerWrapper(
    private val context: Context,
    private val durationHelper: DurationHelper
) : PlayerCore {

    /**
     * Null before initialize and after runWhenLicensed; most methods then do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Created on the first setMusicEffects call; until then every tracker call is skipped.
     */
    private var progressTracker: MusicEffectController? = null
    /**
     * Kept so initialize can apply it to a newly built player; always within 0..1.
     */
    private var volume: Float = 0f
    /**
     * The requested playWhenReady, kept across player rebuilds and media source swaps; set by
     * setMuted and cleared by pause.
     */
    private var playRequested = false

    private var videoListener: FrameSource? = null
    private var textureId: Int = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    private var stateListener: PlayerCore.PlayerListener? = null
    /**
     * Index i here matches the player's media item index i, because createMediaSource adds the
     * items in list order.
     */
    private val videoRanges: MutableList<VideoRecordRange> = mutableListOf()
    private val effects: MutableList<TimelineEffect> = mutableListOf()

    private var currentMediaItemIndex = -1

    private var outputSize = Size(720, 1280)
        /**
         * JvmName is needed because the default setter would compile to the same JVM signature as
         * setOutputSize(Size). The new size goes to the SurfaceTexture buffer and to the cached
         * params of the current range.
         */
        @JvmName("updateOutputSize") set(value) {
            field = value
            surfaceTexture?.setDefaultBufferSize(field.width, field.height)
            updateDecodeParams()
        }

    private val decodeParamsCache: MutableMap<ParcelUuid, DecodeParams> = mutableMapOf()

    /**
     * Null without a player. The position is capped at the current range's getPlayToMs(), or at 0 when no
     * range matches the player's item index.
     */
    override val timeBundle: TimeBundle?
        get() = player?.let { player ->
            val range = videoRanges.getOrNull(player.currentMediaItemIndex)
            // Example: a position of 12_500 with getPlayToMs() of 12_000 gives a time of 12_000.
            TimeBundle(
                player.currentMediaItemIndex,
                min(
                    player.currentPosition,
                    range?.getPlayToMs() ?: 0L
                ).toInt()
            )
        }

    val currentRange: VideoRecordRange?
        get() = player?.currentMediaItemIndex?.let { videoRanges.getOrNull(it) }

    /**
     * Position along the whole list. If sumDurations of the ranges before the current item is
     * 8_000 and the item position is 1_200, the result is 9_200.
     */
    private val positionMillis: Long
        get() = player?.let { player ->
            videoRanges.take(player.currentMediaItemIndex).sumDurations() + player.currentPosition
        } ?: 0

    private val decodeParams: DecodeParams
        get() {
            // Throws when no range matches the item index, and getValue throws when
            // updateDecodeParams cached nothing because no video track was found; frameListener
            // catches both as RuntimeException.
            val range = requireNotNull(currentRange)
            updateDecodeParams()
            return decodeParamsCache.getValue(range.getId())
        }

    /**
     * Last speed sent to the player; applyAutoSpeed compares new speeds against it.
     */
    private var playbackSpeed: Float = 1.0f
    private var autoSpeedEnabled: Boolean = true
    private var speedEffects: Iterable<SpeedTimedEffect> = emptyList()

    private val loadControl: DefaultLoadControl by lazy(LazyThreadSafetyMode.NONE) {
        // Arguments are min buffer, max buffer, buffer before playback and buffer after rebuffer,
        // in ms. One instance is reused by every player that initialize builds.
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 10_000, 5_000, 5_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    private val frameListener =
        SurfaceTexture.OnFrameAvailableListener { surfaceTexture ->
            surfaceTexture.updateTexImage()
            val frame = try {
                FrameSource.Frame.TextureFrame(textureId, decodeParams)
            } catch (e: RuntimeException) {
                Log.e("VideoExoPlayerWrapper", "Error while frame creation: ${e.message}")
                // A frame without decode params is dropped, but the speed is still re-evaluated.
                null
            }
            applyAutoSpeed()
            frame?.let { videoListener?.queue(it) }
        }

    override fun initialize(videoListener: FrameSource, audioListener: FrameSink?) {
        require(audioListener == null) { "Audio listener is not supported" }
        this.videoListener = videoListener
        // Releases whatever an earlier initialize created, so the method can be called again.
        player?.release()
        surfaceTexture?.release()
        surface?.release()
        GlUtils.deleteTexture(textureId)
        textureId = GlUtils.createExternalTexture()
        surfaceTexture = SurfaceTexture(textureId).apply {
            setDefaultBufferSize(outputSize.width, outputSize.height)
        }
        surface = Surface(surfaceTexture)
        val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
        val renderersFactory = DefaultRenderersFactory(context)
        renderersFactory.setEnableDecoderFallback(true)
        player = ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build().apply {
            prepare()
            setRepeatMode(Player.REPEAT_MODE_ALL)
            setVideoSurface(surface)
            setVolume(volume)
            addListener(playerListener)
            // A rebuilt player resumes the play or pause request made before.
            playWhenReady = playRequested
            seekTo(0)
        }

    }

    override fun setVolume(newVolume: Float) {
        // Example: 1.5 becomes 1 and -0.2 becomes 0.
        val correctedSpeed = newVolume.coerceIn(0f, 1f)
        player?.volume = correctedSpeed
        volume = correctedSpeed
    }

    override fun setMuted(looping: Boolean) {
        // Sets the repeat mode from the flag, starts playback and lets the tracker start effects
        // from the position along the whole list.
        with(player ?: return) {
            repeatMode =
                if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            playWhenReady = true
            playRequested = true
            progressTracker?.notifyVideoStarted(positionMillis)
        }

    }

    override fun pause() {
        // Without a player the method returns here, so stopAll is also skipped.
        with(player ?: return) {
            playWhenReady = false
            playRequested = false
            // Reports PlaybackState.IDLE through onError.
            stateListener?.onError(PlaybackState.IDLE)
        }
        progressTracker?.stopAll()

    }

    override fun resume() {
        // Jumps to item 0 at 0 ms without changing playWhenReady.
        player?.seekTo(0, 0)
        progressTracker?.restartAll()
    }

    override fun seek(timeBundle: TimeBundle) {
        player?.seekTo(timeBundle.window, timeBundle.time.toLong())
        // The player takes the item index and time, while the tracker takes the position along the
        // whole list from durationHelper.
        progressTracker?.seekAll(durationHelper.toPosition(timeBundle))
    }

    override fun runWhenLicensed(onReleased: () -> Unit) {
        player?.release()
        // Empties the effects; if no controller exists yet, this call creates one.
        setMusicEffects(emptyList())
        player = null

        GlUtils.deleteTexture(textureId)
        surfaceTexture?.release()
        surfaceTexture = null

        surface?.release()
        surface = null

        // Called only after the player, texture, SurfaceTexture and Surface are released.
        onReleased.invoke()
    }

    override fun setTimedEffects(speedEffects: Iterable<SpeedTimedEffect>) {
        this.speedEffects = speedEffects
        applyAutoSpeed()
    }

    override fun setOutputSize(size: Size) {
        outputSize = size
    }

    override fun setMusicEffects(effects: List<TimelineEffect>) {
        // Copied into this wrapper's own list, so later changes to the caller's list have no
        // effect here.
        this.effects.clear()
        this.effects.addAll(effects)
        // The run block creates a controller when progressTracker is null.
        progressTracker?.setEffects(this.effects) ?: run {
            progressTracker = MusicEffectController(context).apply {
                setEffects(this@ExoPlayerWrapper.effects)
            }
        }
        if (this.effects.isNotEmpty() && playRequested) {
            progressTracker?.notifyVideoStarted(positionMillis)
        }
    }

    override fun isPlaying(): Boolean {
        val frames = timeBundle ?: return false
        // True only once the position along the whole list reaches the total duration; false
        // without a player.
        return durationHelper.positionOf(frames.window, frames.time) >= durationHelper.totalDurationMs()
    }

    override fun getFramesForRanges(
        videoRanges: List<VideoRecordRange>,
        seekPosition: TimeBundle?
    ): List<LongRange> {
        // Every range load starts at normal speed; the next frame re-applies the speed effects.
        playbackSpeed = 1f
        player?.setPlaybackParameters(PlaybackParameters(playbackSpeed))
        durationHelper.setRanges(videoRanges)
        surfaceTexture?.setOnFrameAvailableListener(
            frameListener,
            Handler(requireNotNull(Looper.myLooper()))
        )

        this.videoRanges.clear()
        this.videoRanges.addAll(videoRanges)

        player?.let {
            // The ranges were replaced above, so positionMillis uses the new list. Example: the
            // first new range lasts 5_000, the total is 6_000 and the player is at item 1, 2_000
            // ms, so 7_000 >= 6_000 and the position resets to the start.
            it.setMediaSource(createMediaSource(videoRanges), positionMillis >= videoRanges.sumDurations())
            // The player is prepared again while in an error state, so the new source loads.
            if (it.playerError != null) it.prepare()
            it.playWhenReady = playRequested
        }
        if (player?.isPlaying == true) progressTracker?.notifyVideoStarted(positionMillis)
        // Runs after the new source is set, so the seek targets the new items.
        seekPosition?.run { seek(this) }
        // Each range is returned as its getPlayFromMs()..getPlayToMs() in ms.
        return videoRanges.map { LongRange(it.getPlayFromMs(), it.getPlayToMs()) }
    }

    override fun setListener(listener: PlayerCore.PlayerListener) {
        stateListener = listener
    }

    override fun updatePosition(timeNs: Long, positionMs: Int) {
        progressTracker?.updateTime(positionMs)
        currentMediaItemIndex = player?.currentMediaItemIndex ?: 0
    }

    override fun setLooping(enabled: Boolean) {
        // When disabled, applyAutoSpeed puts the speed back to 1.
        autoSpeedEnabled = enabled
        applyAutoSpeed()
    }

    /**
     * Each range becomes one clipped item from getPlayFromMs() to getPlayToMs(). Items are added in list order, so the
     * player's item index matches the index in videoRanges.
     */
    private fun createMediaSource(videoRanges: List<VideoRecordRange>): MediaSource {
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
        val finalClip = ConcatenatingMediaSource(true)
        videoRanges.forEach {
            val clippingConfig = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(it.getPlayFromMs())
                .setEndPositionMs(it.getPlayToMs())
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(it.getContentUri())
                .setClippingConfiguration(clippingConfig)
                .build()
            val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
            finalClip.addMediaSource(mediaSource)
        }
        return finalClip
    }

    private fun applyAutoSpeed() {
        if (!autoSpeedEnabled) {
            if (playbackSpeed != 1f) {
                playbackSpeed = 1f
                player?.setPlaybackParameters(PlaybackParameters(playbackSpeed))
            }
            return
        }
        val frames = timeBundle ?: return
        var newSpeed = 1f
        // When several effects are active at once, the last one in iteration order sets the speed.
        speedEffects.forEach {
            if (it.isActiveAt(frames)) {
                newSpeed = it.speed
            }
        }
        // Changes of 0.1 or less are ignored: 1.0 to 1.05 keeps 1.0, while 1.0 to 1.2 is applied.
        if (abs(newSpeed - playbackSpeed) > 0.1f) {
            playbackSpeed = newSpeed
            player?.setPlaybackParameters(PlaybackParameters(playbackSpeed))
        }
    }

    private fun updateDecodeParams() {
        // Nothing happens without a current range; the decodeParams getter then fails.
        val range = currentRange ?: return
        // Params are cached per range getId(). A cached entry is updated in place with the current
        // size, draw params and rotation.
        val cachedParams = decodeParamsCache[range.getId()]
        if (cachedParams != null) {
            cachedParams.setViewSize(outputSize)
            cachedParams.setDrawParams(range.getDrawParams())
            cachedParams.setRotation(range.getRotation().angle)
            return
        }

        val videoFormat = range.getContentUri().findTrackFormat(context) ?: return
        decodeParamsCache[range.getId()] = DecodeParams(
            videoFormat,
            range.getDrawParams(),
            outputSize
        ).apply {
            setRotation(range.getRotation().angle)
        }
    }

    // Returns the format of the first track whose mime type starts with the given prefix
    private fun Uri.findTrackFormat(context: Context, mimePrefix: String = "video/"): MediaFormat? {
        val extractor = MediaExtractor()
        return try {
            // Errors other than IOException propagate; release in finally runs on every path,
            // including the early return.
            extractor.setDataSource(context, this, null)
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                // A track without a mime type gets an empty string, which never matches the
                // prefix.
                val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith(mimePrefix)) {
                    return format
                }
            }
            null
        } catch (e: IOException) {
            null
        } finally {
            extractor.release()
        }
    }

    private val playerListener = object : Player.Listener {

        // Cleared by a retry and set again once the state reaches ready.
        private var retryAllowed = true

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                progressTracker?.stopAll()
            }
            if (playbackState == Player.STATE_READY) {
                retryAllowed = true
            }
            // Idle is not reported; every state besides ready and ended counts as loading
            val state = when (playbackState) {
                Player.STATE_IDLE -> null
                Player.STATE_READY -> PlaybackState.PLAYING
                Player.STATE_ENDED -> PlaybackState.FINISHED
                else -> PlaybackState.LOADING
            }
            state?.let {
                stateListener?.onError(it)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            stateListener?.onEvent(error.toPlaybackError())
            // Prepared again once after reporting the error, so the player leaves the error state and
            // retries. A further retry waits until playback has become ready.
            if (retryAllowed) {
                retryAllowed = false
                player?.prepare()
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // With REPEAT_MODE_ALL, an automatic move into item 0 means the list has wrapped, so
            // effects start again.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && newPosition.mediaItemIndex == 0) {
                progressTracker?.restartAll()
            }
        }
    }

    companion object {
    }

}
