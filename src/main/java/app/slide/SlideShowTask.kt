/*
 * Renders bitmaps and file-backed slides into an encoded video at 30 frames per second. makeVideo
 * checks the license, builds one loader per source with a parallel duration list, picks a scaler,
 * and hands them to renderFrames. renderFrames makes an EGL window surface over the encoder's
 * input surface. For each slide it loads the image into one shared texture and appends a timed
 * zoom or shift effect, then draws, stamps and swaps every frame between arming and awaiting
 * renderGate. A finally block stops the encoder, releases the GL objects and closes the file
 * descriptors.
 */
package app.slide

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Pair
import android.util.Size
import app.android.TimeUtils
import app.android.openReadDescriptor
import app.audio.encode.AudioEncodeData
import app.audio.encode.MediaEncoder
import app.audio.encode.ThreadEncoderFactory
import app.effect.shift.ShiftEffectDescriptor
import app.effects.zoom.EffectDescriptor
import app.license.FenriroLicenseManager as LicenseManager
import app.license.LicenseException
import app.media.RecordingParams.createBaselineVideoFormat
import app.mask.video.EffectsDrawer
import app.sync.SingleGate
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import effect.timed.VisualTimedEffect
import gl.EglCore
import gl.EglOffscreenSurface
import gl.EglWindowSurface
import gl.GlUtils
import gl.GlViewport
import java.io.File
import java.util.concurrent.TimeUnit

object SlideShowTask {

	// Returns the current value and flips it for the next call
	private class AlternatingFlag(private var flag: Boolean) {
		fun toggle(): Boolean {
			return (flag).also { flag = !it }
		}
	}

	// Portrait slides get a zoom effect, others a shift effect; each alternates its direction
	private fun createSlideEffect(
		slideSize: android.util.Size,
		durationMilliSec: Int,
		zoom: AlternatingFlag,
		shift: AlternatingFlag
	): RenderableEffect {
		// Integer division drops the remainder: 2500 ms gives 2 s, and any duration under 1000 ms
		// gives 0.
		val durationSec = durationMilliSec / 1000

		return when {
			// Only slides strictly taller than wide zoom, so a square slide takes the shift
			// branch.
			slideSize.height > slideSize.width -> {
				EffectDescriptor(zoom.toggle(), durationSec)
			}

			else -> {
				ShiftEffectDescriptor(shift.toggle(), durationSec)
			}
		}
	}

	suspend fun makeVideo(params: SlideShowParams) {

		// The block runs only when the license is invalid. It throws LicenseException itself,
		// before require can raise IllegalArgumentException.
		require(LicenseManager.isLicenseValid()) {
			val msg =
				"Your license has been revoked or expired. Please contact Vendor " +
						"https://support.example/faq/kb-tickets/new"
			Log.w(tag, msg)

			throw LicenseException(msg)
		}

		val slideLoaders = mutableListOf<SlideLoader>()
		val slideDurations = mutableListOf<Long>()

		val pictures = params.pictures
		if (pictures != null)
			for (picture in pictures) {
				// All pictures are queued before all files, whatever their order in the sources.
				// Durations are added in step, so each index pairs a loader with its duration.
				slideLoaders.add(BitmapSlide(picture.first, params.size))
				slideDurations.add(picture.second)
			}

		val slides = params.slides
		if (slides != null)
			for (slide in slides) {
				slideLoaders.add(FileSlide(slide.first, params.size))
				slideDurations.add(slide.second)
			}

		// Any mode other than the two named ones falls back to OutsideScaler.
		val scaler = when (params.scaleMode) {
			ScaleMode.SCALE_INSIDE -> InsideScaler()
			ScaleMode.SCALE_BALANCED -> BalancedScaler()
			else -> OutsideScaler()
		}

		renderFrames(params, slideLoaders, slideDurations, scaler)
	}

	private suspend fun renderFrames(
		params: SlideShowParams,
		slides: List<SlideLoader>,
		slideDurations: List<Long>,
		scaler: BitmapScaler
	) {
		val width = params.size.width
		val height = params.size.height

		// 1e9 / 30.0 gives about 33,333,333.3 ns, kept as a Double so that only each product is
		// truncated. For example, frame 3 lands at exactly 100,000,000 ns.
		val frameDurationNanos = TimeUnit.SECONDS.toNanos(1) / FRAME_RATE

		val eglCore = EglCore(null, 2)

		val offScreenSurface = EglOffscreenSurface(eglCore, width, height)
		offScreenSurface.makeCurrent()

		val bitmapTextureID = GlUtils.createTexture()

		val renderGate = SingleGate()

		val encoder = MediaEncoder(
			null,
			null,
			ThreadEncoderFactory(emptyList()),
			params.destFile.path,
			AudioEncodeData.empty(),
			renderGate,
			0L,
			1f,
			createBaselineVideoFormat(params.size, 1f),
			params.size
		).apply { prepare() }

		val inputSurface = EglWindowSurface(eglCore, encoder.inputSurface, false)
		inputSurface.makeCurrent()

		val effects = mutableListOf<VisualTimedEffect>()
		val drawer = EffectsDrawer.createSimple(effects, width, height)

		val viewport = GlViewport(0, 0, width, height)
		val identityMatrix = GlUtils.identityMatrix()

		GLES20.glClearColor(0f, 0f, 0f, 1f)
		GLES20.glViewport(0, 0, width, height)
		GlUtils.checkGlError("Viewport")

		var frameIndex = 0
		var timeOffsetMilliSec = 0
		// previousTimeMilliSecs marks where the current slide starts and timeOffsetMilliSec where
		// it ends. Durations of 2000 and 3000 give the windows 0–2000 and 2000–5000.
		var previousTimeMilliSecs = 0

		try {
		encoder.start()

		val zoomEffect = AlternatingFlag(true)
		val shiftEffect = AlternatingFlag(false)

		for ((index, slideLoader) in slides.withIndex()) {
			val loadedSize = slideLoader.measure(bitmapTextureID, scaler)

			val duration = slideDurations[index]
			val durationMilliSecs = duration.toInt()

			val beginTime = TimeBundle(0, previousTimeMilliSecs)
			val endTime = TimeBundle(0, timeOffsetMilliSec + durationMilliSecs)

			val effect = createSlideEffect(
				loadedSize, durationMilliSecs,
				zoomEffect, shiftEffect
			)

			effects.add(
				VisualTimedEffect(
					effect, beginTime, previousTimeMilliSecs, endTime,
					timeOffsetMilliSec + durationMilliSecs
				)
			)

			timeOffsetMilliSec += durationMilliSecs

			// The grown effects list reaches the drawer through updateLayers only when animation
			// is enabled.
			if (params.animationEnabled) {
				drawer.updateLayers(effects)
			}

			val timeMilliSecs = duration
			// The frame count is the duration rounded to whole frames: 2500 ms gives 75 frames,
			// and 1010 ms gives 30.3, rounded to 30.
			val endFrameIndex = Math.round(timeMilliSecs / 1000.0 * FRAME_RATE)

			for (indexInGroup in 0 until endFrameIndex) {
				// Time comes from the global frame index rather than the index within the slide,
				// so timestamps keep rising across slides.
				val timeNanos: Long = (frameIndex * frameDurationNanos).toLong()

				if (params.debugEnabled)
					Log.d(tag, "Process frame = $frameIndex time = ${TimeUtils.nanosToSeconds(timeNanos)}")

				// The gate is armed before drawing and awaited after swapBuffers, so no frame
				// starts until renderGate releases the previous one.
				renderGate.armGate()

				drawer.drawWithTransform(
					TimeUtils.nanosToSeconds(timeNanos).toFloat(),
					bitmapTextureID,
					TimeBundle(0, TimeUtils.nanosToMillis(timeNanos)),
					viewport,
					identityMatrix,
					identityMatrix,
					0,
					false
				)

				encoder.drain()

				// The timestamp is set before swapBuffers so that it applies to the frame being
				// submitted.
				inputSurface.setPresentationTime(timeNanos)
				inputSurface.swapBuffers()

				renderGate.awaitGate()

				frameIndex++
			}

			previousTimeMilliSecs = timeOffsetMilliSec
		}
		} finally {

		// Cleanup runs even when rendering throws. The encoder goes first, then both surfaces,
		// then the EGL context they were made from.
		encoder.stop()
		encoder.release()

		offScreenSurface.release()
		inputSurface.release()
		eglCore.release()

		// Only the file descriptors are closed here, and bitmaps passed as pictures are left open.
		params.slides?.forEach { it.first.close() }
		}
	}

	class SlideShowParams private constructor(
		val size: Size,
		val debugEnabled: Boolean,
		val animationEnabled: Boolean,
		val destFile: File,
		val scaleMode: ScaleMode,
		val slides: List<Pair<ParcelFileDescriptor, Long>>?,
		val pictures: List<Pair<Bitmap, Long>>?
	) {
		companion object {
			/**
			 * Sources are split by type into the two lists, each entry keeping its own duration.
			 * Both lists are non-null, even when empty.
			 */
			fun create(
				context: Context,
				size: Size,
				destFile: File,
				sources: List<MediaItem>,
				scaleMode: ScaleMode = ScaleMode.SCALE_BALANCED,
				animationEnabled: Boolean = false,
				debugEnabled: Boolean = false
			): SlideShowParams {
				val slides = mutableListOf<Pair<ParcelFileDescriptor, Long>>()
				val pictures = mutableListOf<Pair<Bitmap, Long>>()

				for (source in sources) {
					when (source) {
						is MediaItem.Picture -> {
							pictures.add(Pair(source.source, source.durationMs))
						}

						is MediaItem.File -> {
							// Sources whose descriptor cannot be opened are skipped
							val descriptor = context.openReadDescriptor(source.source)
							if (descriptor != null) {
								slides.add(Pair(descriptor, source.durationMs))
							}
						}
					}
				}

				return SlideShowParams(size, debugEnabled, animationEnabled, destFile, scaleMode, slides, pictures)
			}
		}
	}

	private val tag = SlideShowTask::class.java.simpleName

	/**
	 * Sets both the per-frame duration and each slide's frame count.
	 */
	private const val FRAME_RATE: Double = 30.0
}
