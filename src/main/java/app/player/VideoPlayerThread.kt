/*
 * Runs a GL render thread that takes decoded frames from a PlayerCore, draws them through an
 * effects drawer onto a window surface and reports playback progress to a listener. preRun builds
 * the EGL context, a small offscreen surface that stays current whenever no window exists, the
 * mask renderer and the effects drawer, and only then hooks into the player. postRun tears these
 * down again. SurfaceHolder callbacks are posted to the handler, which calls back into
 * onSurfaceCreated, onSurfaceChanged and onSurfaceDestroyed here. New frames, effect changes,
 * resizes and the FINISHED state all end in drawFrame, which renders the last queued frame at the
 * player's current time.
 */
package app.player

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import app.android.TimeUtils
import gl.EglCore
import gl.EglOffscreenSurface
import gl.EglWindowSurface
import gl.FrameBuffer
import gl.GlUtils
import gl.GlViewport
import app.mask.video.EffectListener
import app.mask.video.EffectsDrawer
import app.mask.video.MaskRenderer
import app.mask.video.RendererFactory
import app.media.MediaResource
import app.thread.HandlerThreadTask
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import effect.text.SyncMode
import effect.timed.SpeedTimedEffect
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import effects.util.DurationHelper
import effects.util.FeatureFlags
import effects.util.addWatermark
import video.effect.EffectRegistry
import video2.PlaybackState
import video2.PlayerEvent
import video2.ScaleMode
import video2.VideoPlayer
import watermark.BitmapWatermarkFactory
import watermark.ResourceBitmapProvider
import watermark.WatermarkAlignment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch

/**
 * drawSize is the render resolution given to the mask renderer, the effects drawer and the player
 * output; setDrawSize can replace it later and rebuilds the drawer when it does.
 */
internal class VideoPlayerThread(
    private val maskFactory: RendererFactory,
    private val durationHelper: DurationHelper,
    private val context: Context,
    private val playerWrapper: PlayerCore,
    private var drawSize: Size
) : HandlerThreadTask<RenderHandler>("VideoPlayerThread"), MediaResource {

    companion object {
        private const val TAG = "VideoPlayerThread"

        // Number of frames drawn after the surface size changes.
        private const val HIGH_FRAME_INDEX = 2

        // Load native lib.
        init {
            // Runs once, when the companion object is first initialized, so the native library is
            // loaded before any instance does work.
            System.loadLibrary("native-ve-sdk")
        }
    }

    /** Effects that currently applied */
    private val audioEffects = mutableListOf<SpeedTimedEffect>()
    /**
     * Holds the visual effects last applied; setDrawSize passes this list to the rebuilt drawer so
     * the layers survive a resize.
     */
    private val videoEffects = mutableListOf<VisualTimedEffect>()

    /** Registered effects that app can use */
    private val videoEffectClasses =
        EffectRegistry.getEnabledVisualEffects(context)
    /**
     * Both lists are read only by applyEffects, which drops effects of type 1 or 3 whose drawable
     * class is not among the enabled entries.
     */
    private val audioEffectClasses = EffectRegistry.getEnabledSpeedEffects(context)

    /**
     * A single mutable instance: updateViewport rewrites it in place, and every drawFrame call
     * uses it except captureFrame.
     */
    private val viewport = GlViewport(drawSize)
    private var scaleType = ScaleMode.FIT_SCREEN_HEIGHT

    /**
     * Forwards player events to the outside listener; on the FINISHED state it also draws one more
     * frame with progress reporting.
     */
    private val playerCallback = object : PlayerCore.PlayerListener {
        override fun onEvent(e: PlayerEvent) = playerListener?.onEvent(e) ?: Unit

        override fun onError(state: PlaybackState) {
            playerListener?.onStateChanged(state)
            if (state == PlaybackState.FINISHED) {
                drawFrame(
                    textureId = 0,
                    isAutoZoomEnabled = false,
                    shouldRepeat = true,
                    targetViewport = viewport,
                    notifyPosition = true
                )
            }
        }
    }

    /**
     * Each queued frame replaces currentSource, so only the latest frame is kept, and it is drawn
     * at once; a null frame makes every later drawFrame return early until a new one arrives.
     */
    private val sourceCallback = object : FrameSource {
        override fun queue(frame: FrameSource.Frame?) {
            currentSource = frame
            drawFrame(
                textureId = 0,
                isAutoZoomEnabled = false,
                shouldRepeat = true,
                targetViewport = viewport,
                notifyPosition = true
            )
        }

        override fun release() {}
    }

    /**
     * Turns a failed renderer creation into a PlayerEvent.Effects carrying the failing uuid,
     * delivered through playerCallback to the player listener.
     */
    private val uuidErrorHandler = EffectsDrawer.ErrorListener { uuid ->
        playerCallback.onEvent(PlayerEvent.Effects(uuid, "Error while create effect renderer"))
    }

    private var errorListener: VideoPlayer.MessageCallback? = null
    private var playerListener: VideoPlayer.VideoPlayerListener? = null

    /**
     * Loading notices reach errorListener as warnings; loaded notices are ignored.
     */
    private val renderCallback = object : EffectListener {
        override fun onEffectLoading(path: String) {
            errorListener?.onWarning(path)
        }

        override fun onEffectLoaded(path: String) = Unit
    }

    /**
     * The last delivered frame, redrawn whenever effects, size or the surface change.
     */
    private var currentSource: FrameSource.Frame? = null

    // Surface for showing preview.
    private var windowSurface: EglWindowSurface? = null

    private var eglCore: EglCore? = null

    // Surface for reuse.
    private var offscreenSurface: EglOffscreenSurface? = null

    // Mask renderer.
    private var maskRenderer: MaskRenderer? = null

    // Mask and effect drawer.
    private var effectRenderer: EffectsDrawer? = null

    /**
     * View size in pixels from surfaceChanged; both stay 0 until the first change and feed
     * updateViewport.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    private val surfaceCallback = object : SurfaceHolder.Callback {
        // These callbacks only post to the handler, so all GL work happens on the render thread.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
            handler.setDimensions(width, height)

        override fun surfaceCreated(holder: SurfaceHolder) =
            handler.setSurface(holder.surface)

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Blocks the calling thread because the Surface may be gone once surfaceDestroyed
            // returns; the render thread must first drop its EGL window surface, and
            // onSurfaceDestroyed counts the latch down when it has.
            val barrier = CountDownLatch(1)
            val success = handler.postWithLatch(barrier)
            // If the callback was posted, wait for it to complete to ensure
            // that the Surface is no longer in use.
            if (success) {
                barrier.await()
            }
        }
    }

    /**
     * Chooses centerInside for CENTER_INSIDE or any draw size wider than 9:16, otherwise
     * centerCrop. Example: 1920x1080 gives 1.78 > 0.5625, so centerInside; 1080x1920 gives exactly
     * 0.5625, not greater, so centerCrop unless the mode is CENTER_INSIDE.
     */
    private fun updateViewport() {
        if (scaleType == ScaleMode.CENTER_INSIDE || drawSize.width / drawSize.height.toDouble() > 9 / 16.0) {
            GlViewport.centerInside(viewport, viewWidth, viewHeight, drawSize.width, drawSize.height)
        } else {
            GlViewport.centerCrop(viewport, viewWidth, viewHeight, drawSize.width, drawSize.height)
        }
        playerListener?.onViewportChanged(viewport)
    }

    /**
     * Type 3 goes to the speed stack, types 0 to 2 and 4 to 9 go to the visual stack, and any
     * other type is dropped without notice.
     */
    private fun addEffectToGroup(group: Effects, effect: TimedEffect<*>) {
        when (effect.drawable.type) {
            0, 1, 2, 4, 5, 6, 7, 8, 9 -> group.visualStack.push(effect as VisualTimedEffect)
            3 -> group.speedStack.push(effect as SpeedTimedEffect)
            else -> Unit
        }
    }

    /**
     * Returns null when the player has no time bundle, which makes drawFrame skip the frame.
     * Otherwise it maps window and time to a total position, pushes total time and position back
     * to the player, and reports that position only when asked.
     */
    private fun syncPlaybackTime(notifyPosition: Boolean): TimeBundle? =
        playerWrapper.timeBundle?.also { bundle ->
            val positionIdx = durationHelper.getTotalPosition(bundle.window, bundle.time)
            playerWrapper.updatePosition(durationHelper.getTotalTime(bundle), positionIdx)
            if (notifyPosition) {
                playerListener?.onProgress(positionIdx)
            }
        }

    private fun drawFrame(
        textureId: Int,
        isAutoZoomEnabled: Boolean,
        shouldRepeat: Boolean,
        targetViewport: GlViewport,
        notifyPosition: Boolean
    ) {
        // Nothing is drawn unless a window surface, a queued frame and a time bundle all exist.
        val target = windowSurface ?: return
        val source = currentSource ?: return
        val bundle = syncPlaybackTime(notifyPosition = notifyPosition) ?: return

        // The total time in nanoseconds is converted to seconds as a float, the unit the drawer's
        // timestamp takes.
        val timeNs = TimeUtils.nanosToSeconds(durationHelper.getTotalTime(bundle)).toFloat()

        // Texture frames are drawn from one texture id; buffer frames pass their texture set and
        // raw data so the drawer can upload them.
        when (source) {
            is FrameSource.Frame.TextureFrame ->
                effectRenderer?.drawFromTexture(
                    /* timestampInSeconds = */ timeNs,
                    /* textureId = */ source.texture,
                    /* timeBundle = */ bundle,
                    /* targetViewport = */ targetViewport,
                    /* params = */ source.params,
                    /* textureTarget = */ textureId,
                    /* isAutoZoomEnabled = */ isAutoZoomEnabled
                )
            is FrameSource.Frame.BufferFrame ->
                effectRenderer?.drawFromBuffer(
                    /* timestampInSeconds = */ timeNs,
                    /* params = */ source.params,
                    /* textures = */ source.textures,
                    /* buffer = */ source.data,
                    /* timeBundle = */ bundle,
                    /* viewport = */ targetViewport,
                    /* textureTarget = */ textureId,
                    /* isAutoZoomEnabled = */ isAutoZoomEnabled
                )
        }

        // captureFrame passes false here, leaving the result in its framebuffer for glReadPixels
        // instead of presenting it to the window.
        if (shouldRepeat) {
            target.setPresentationTime(System.nanoTime())
            target.swapBuffers()
        }
    }

    private fun applyEffects(effects: Effects) {
        // Effects of types 1 and 3 pass only if their drawable class is registered as enabled; all
        // other types pass unchecked.
        var applyEffects = effects.filter {
            when (it.drawable.type) {
                1 -> videoEffectClasses.any { item ->
                    item.clazz == it.drawable.javaClass
                }
                3 -> audioEffectClasses.any { item ->
                    item.clazz == it.drawable.javaClass
                }
                else -> true
            }
        }

        // The watermark is added when flag two is off, so it also appears after clearEffects in
        // that case.
        if (!FeatureFlags.isFlagTwoEnabled()) {
            applyEffects = applyEffects.addWatermark(
                BitmapWatermarkFactory(ResourceBitmapProvider(context)),
                WatermarkAlignment.CenterAlignment
            )
        }

        // Both lists are cleared and refilled so they mirror exactly the last applied group; the
        // speed list also goes to the player as timed effects.
        audioEffects.clear()
        audioEffects.addAll(applyEffects.speedStack)
        videoEffects.clear()
        videoEffects.addAll(applyEffects.visualStack)
        effectRenderer?.updateLayers(applyEffects.visualStack)
        playerWrapper.setTimedEffects(audioEffects)

        // Redraws the current frame with the new layers but without a progress report.
        drawFrame(
            textureId = 0,
            isAutoZoomEnabled = false,
            shouldRepeat = true,
            targetViewport = viewport,
            notifyPosition = false
        )
    }

    /**
     * Surfaces and renderers are released before the EGL context they were created in, and the
     * context is made non-current before its release; quit then ends the thread's loop.
     */
    override fun postRun() {
        Log.d(TAG, "postRunClear")
        // Release GL resources.
        GlUtils.checkGlError("releaseGl start")

        windowSurface?.release()
        windowSurface = null
        offscreenSurface?.release()
        offscreenSurface = null
        maskRenderer?.release()
        maskRenderer = null
        effectRenderer?.release()
        effectRenderer = null

        // Release EGL.
        eglCore?.makeNothingCurrent()
        eglCore?.release()
        eglCore = null
        quit()
    }

    override fun preRun() {
        Log.d(TAG, "preRunInit, optimal video size = $drawSize")
        eglCore = EglCore(null, 2)
        // A 32x32 offscreen surface is made current so the GL calls below, and any later ones made
        // without a window, have a context.
        offscreenSurface = EglOffscreenSurface(eglCore, 32, 32).also { it.makeCurrent() }

        // Switch off stuff that's not needed
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // Culling, depth and blending are off and the clear color is transparent black.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GlUtils.logVersionInfo()
        GlUtils.checkGlError("prepareGl")

        // Init mask renderer.
        maskRenderer = maskFactory.createRenderer(
            drawSize.width,
            drawSize.height,
            SyncMode.SYNCHRONOUS /* Run in the the same sync thread */
        )
        // Throws if the factory returned null, which stops setup before the drawer is built.
        val renderer = requireNotNull(maskRenderer)

        // Init effect renderer.
        effectRenderer = EffectsDrawer.create(
            renderer,
            durationHelper::getTotalPosition,
            null,
            drawSize.width,
            drawSize.height,
            true
        ).also {
            it.setErrorListener(uuidErrorHandler)
            it.setHandler(renderCallback)
        }

        // The player is connected last, because queued frames go straight to drawFrame, which
        // needs the drawer.
        playerWrapper.initialize(sourceCallback)
        playerWrapper.setListener(playerCallback)
        playerWrapper.setOutputSize(drawSize)
    }

    fun removeSurfaceCallback(surfaceHolder: SurfaceHolder) {
        surfaceHolder.removeCallback(surfaceCallback)
    }

    /**
     * Clears by applying an empty group, so the filter, watermark and redraw steps of applyEffects
     * still run.
     */
    fun clearEffects() = applyEffects(Effects())

    override fun createHandler(): RenderHandler {
        return RenderHandler(this)
    }

    fun setMaskVisible(enabled: Boolean) {
        effectRenderer?.setBlendEnabled(enabled)
    }

    fun setMuted(isMuted: Boolean) {
        playerWrapper.setLooping(isMuted)
    }

    fun pausePlayback() = playerWrapper.pause()

    fun startPlayback(isMuted: Boolean) {
        // Does nothing when the total duration is zero.
        if (durationHelper.totalDurationMs() == 0L) {
            return
        }

        if (playerWrapper.isPlaying()) {
            playerWrapper.resume()
        }
        playerWrapper.setMuted(isMuted)
    }

    fun setScaleType(scaleType: ScaleMode) {
        this.scaleType = scaleType
        updateViewport()
    }

    fun seekToPosition(position: Int) {
        // The flat position is turned into a time bundle before seeking.
        val bundle = durationHelper.getTimeBundle(position)
        playerWrapper.seek(bundle)
    }

    fun setEffects(effects: List<TimedEffect<*>>) {
        val group = Effects()
        // Each call builds a fresh group, so earlier effects are replaced, not merged.
        effects.forEach { effect -> addEffectToGroup(group, effect) }
        applyEffects(group)
    }

    /**
     * The intensity is applied to the drawer's first layer.
     */
    fun setMaskIntensity(intensity: Float) = effectRenderer?.setFirstLayerValue(intensity) ?: Unit

    fun setErrorListener(callback: VideoPlayer.MessageCallback?) = run { errorListener = callback }

    fun setMusicEffects(effects: List<TimelineEffect>) {
        playerWrapper.setMusicEffects(effects)
    }

    fun setDrawSize(newDrawSize: Size) {
        // Equal sizes return early, so no drawer rebuild or redraw happens.
        if (drawSize == newDrawSize) return

        drawSize = newDrawSize
        effectRenderer?.release()
        val renderer = requireNotNull(maskRenderer)
        // Reuses the mask renderer and sets its mode from the shorter side: a 720x1280 draw size
        // gives setMode(720).
        renderer.setMode(minOf(drawSize.width, drawSize.height))

        // The drawer is rebuilt with the retained videoEffects so the current layers carry over.
        effectRenderer = EffectsDrawer.create(
            renderer,
            durationHelper::getTotalPosition,
            videoEffects,
            drawSize.width,
            drawSize.height,
            true
        ).also {
            it.setErrorListener(uuidErrorHandler)
            it.setHandler(renderCallback)
        }
        playerWrapper.setOutputSize(drawSize)
        updateViewport()

        drawFrame(
            textureId = 0,
            isAutoZoomEnabled = false,
            shouldRepeat = true,
            targetViewport = viewport,
            notifyPosition = false
        )
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        Log.d(TAG, "Custom handleSurfaceChanged. New width:$width height:$height")

        viewWidth = width
        viewHeight = height
        updateViewport()

        // Draws HIGH_FRAME_INDEX frames, two here, each reporting progress.
        repeat(HIGH_FRAME_INDEX) {
            drawFrame(
                textureId = 0,
                isAutoZoomEnabled = false,
                shouldRepeat = true,
                targetViewport = viewport,
                notifyPosition = true
            )
        }
    }

    fun onSurfaceCreated(surface: Surface) {
        Log.d(TAG, "Custom handleSurfaceCreated")

        windowSurface?.release()
        // An invalid surface leaves windowSurface null, and the offscreen surface is made current
        // instead, so a context stays current.
        windowSurface = if (surface.isValid) EglWindowSurface(eglCore, surface, false) else null
        (windowSurface ?: offscreenSurface)?.makeCurrent()
    }

    fun onSurfaceDestroyed(barrier: CountDownLatch) {
        Log.d(TAG, "Custom handleSurfaceDestroyed. Release surface = $windowSurface")

        // The drawer is reset and the window surface released before the latch counts down, so the
        // UI thread waiting in surfaceDestroyed resumes only after the Surface is no longer used.
        effectRenderer?.reset()
        windowSurface?.release()
        windowSurface = null
        offscreenSurface?.makeCurrent()
        barrier.countDown()
    }

    /**
     * Renders the current frame at draw size into a new framebuffer with a full-size viewport and
     * auto zoom on, without presenting or reporting progress, then reads it back as RGBA into a
     * Bitmap for onFrame.
     */
    fun captureFrame() {
        val width = drawSize.width
        val height = drawSize.height

        // Setup frame buffer.
        val buffer = FrameBuffer.create(drawSize.width, drawSize.height, false)

        // Full screen draw.
        val fullScreen = GlViewport(0, 0, width, height)
        drawFrame(buffer.framebufferId, true, false, fullScreen, false)

        // Four bytes per RGBA pixel: a 720x1280 draw size needs 3,686,400 bytes.
        val pixelBuffer = ByteBuffer.allocateDirect(width * height * 4)
            .order(ByteOrder.LITTLE_ENDIAN)

        GLES20.glReadPixels(
            0,
            0,
            width,
            height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixelBuffer
        )
        buffer.release()

        // Sets the position back to 0 so copyPixelsFromBuffer reads from the first byte.
        pixelBuffer.rewind()

        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.copyPixelsFromBuffer(pixelBuffer)

        playerListener?.onFrame(frame)
    }

    /**
     * Listeners are cleared at once, so no callbacks follow; shutdown runs only when the player
     * runs the block passed to runWhenLicensed.
     */
    override fun release() {
        Log.d(TAG, "Release")
        errorListener = null
        playerListener = null
        playerWrapper.runWhenLicensed {
            shutdown()
        }
    }

    fun setRecordRanges(recordRanges: List<VideoRecordRange>, mainPosition: Int) {
        // Ranges are set first so the getTimeBundle call below already uses them.
        durationHelper.setRanges(recordRanges)

        // A mainPosition of -1 means no position, so null is passed instead of a bundle.
        val bundle = if (mainPosition != -1) durationHelper.getTimeBundle(mainPosition)
        else null

        val durationsForRecordedRanges =
            playerWrapper.getFramesForRanges(
                recordRanges,
                bundle
            )
        playerListener?.onDurationsChanged(durationsForRecordedRanges)
    }

    fun setVolume(volume: Float) = playerWrapper.setVolume(volume)

    /**
     * Adding the callback routes surface lifecycle changes through the render thread's handler;
     * removeSurfaceCallback detaches it again.
     */
    fun addSurfaceCallback(surfaceHolder: SurfaceHolder) {
        surfaceHolder.addCallback(surfaceCallback)
    }

    fun setPlayerListener(listener: VideoPlayer.VideoPlayerListener?) = run { playerListener = listener }
}
