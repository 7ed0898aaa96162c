/*
 * Renders one frame of a video at a requested time, with an effect stack applied, into a Bitmap
 * using an offscreen EGL surface. extractFrame makes the surface current, sets GL state and builds
 * an extractor, which creates the renderer, the effects drawer and the player in that order.
 * decodeFrameAt records the target in seekTime, seeks, and plays until the player reports
 * FINISHED. The decode callback skips frames that are too early, then draws each later frame into
 * the surface, reads it back, flips it vertically and keeps it in lastFrame. The textures array is
 * shared: onDecodeParams reallocates it, the decode callback fills it, and release deletes it.
 */
package app.audio.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES30;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.domain.VideoRecordRange;
import com.fenriro.sdk.ve.effects.Effects;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.CallbackEvent;
import com.fenriro.sdk.ve.media.TextureUploader;
import com.fenriro.sdk.ve.media.VideoPlayer;
import com.fenriro.sdk.ve.media.VideoPlayerFactory;
import com.fenriro.sdk.ve.media.VideoSource;

import app.android.TimeUtils;
import gl.EglCore;
import gl.EglOffscreenSurface;
import gl.EglSurfaceBase;
import gl.GlUtils;
import gl.GlViewport;
import app.mask.video.EffectsDrawer;
import app.mask.video.MaskRenderer;
import app.mask.video.RendererFactory;
import app.media.MediaDurationReader;
import app.media.MediaResource;
import app.media2.ViewMode;
import effect.text.SyncMode;
import effects.util.DurationHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class FrameExtractor implements MediaResource {

	/**
	 * Integer division gives 33,333,333 ns, the length of one frame at 30 fps, and is used as the
	 * tolerance for the seek target.
	 */
	private static final long FRAME_INTERVAL = TimeUnit.SECONDS.toNanos(1) / 30;

	private final MaskRenderer renderer;
	private final EffectsDrawer pipeline;
	private final VideoSource player;
	private final Size size;

	private long seekTime;
	/**
	 * Holds three GL texture names. onDecodeParams recreates them, uploadFrame fills them for each
	 * frame, and release deletes them.
	 */
	private final int[] textures = new int[3];
	/**
	 * Each frame that is drawn overwrites this field, so decodeFrameAt returns the newest frame
	 * drawn before play finished, or null if no frame was drawn.
	 */
	private Bitmap lastFrame;

	private FrameExtractor(Context ctx, RendererFactory rendererFactory,
						   VideoPlayerFactory playerFactory, Uri uri, Effects effects,
						   EglSurfaceBase surface, Size size, VideoDrawParams drawParams) throws Exception {

		this.size = size;
		final CallbackEvent.DecodeCallback transformer = new CallbackEvent.DecodeCallback() {

			@Override
			public void onFrameDecoded(DecodeParams dp, int oesId, ByteBuffer data, long colorTransformId,
						  int orientationDegrees) {
				long frameTimeNs = TimeUtils.usToNs(colorTransformId);
				// A frame is skipped only if it lies at least one interval before the target. With
				// seekTime 1,000,000,000, a frame at 966,666,667 is 33,333,333 early and is
				// skipped, while a frame at 980,000,000 is 20,000,000 early and is drawn.
				if (frameTimeNs < seekTime && Math.abs(frameTimeNs - seekTime) >= FRAME_INTERVAL) {
					/* skip frames decoded before the seek target */
					player.setVolume(oesId);
					return;
				}
				// The frame time goes to the drawer twice: in seconds as the progress, and in
				// milliseconds as the second value of the TimeBundle.
				float progress = (float) TimeUtils.nanosToSeconds(frameTimeNs);
				int frameNumber = TimeUtils.nanosToMillis(frameTimeNs);
				GlViewport viewport = new GlViewport(0, 0, size.getWidth(), size.getHeight());
				// Drawing goes to the default framebuffer, which is the offscreen surface. It is
				// cleared to the transparent black set in extractFrame.
				GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
				GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
				TextureUploader.uploadFrame(dp, textures, data);
				pipeline.drawFromBuffer(progress, dp, textures, data, new TimeBundle(0, frameNumber),
						viewport, 0, false);
				surface.swapBuffers();
				// RGBA uses 4 bytes per pixel, so a 1280x720 frame needs 3,686,400 bytes.
				final ByteBuffer buffer = ByteBuffer.wrap(new byte[size.getWidth() * size.getHeight() * 4]);
				GLES30.glReadPixels(0, 0, size.getWidth(), size.getHeight(), GLES30.GL_RGBA,
						GLES30.GL_UNSIGNED_BYTE, buffer);
				Bitmap original = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
				original.copyPixelsFromBuffer(buffer);
				Matrix matrix = new Matrix();
				// glReadPixels returns rows starting at the bottom, so the image is mirrored about
				// its horizontal centre to put it upright.
				matrix.postScale(1, -1, size.getWidth() / 2, size.getHeight() / 2);
				lastFrame = Bitmap.createBitmap(original, 0, 0, size.getWidth(), size.getHeight(),
						matrix, true);
				// The flipped copy is a separate bitmap, so the unflipped one can be recycled at
				// once.
				original.recycle();
				player.prepare();
				player.setVolume(oesId);
			}
		};

		VideoSource.Listener playerListener = new VideoSource.Listener() {

			@Override
			public VideoSource.Listener.FormatDrawParams getFormatDrawParams() {
				return new VideoSource.Listener.FormatDrawParams(drawParams, size);
			}

			@Override
			public void onFrameReady(kotlin.ranges.LongRange frameTimeRangeNs, int numFormat) {
			}

			@Override
			public void onSeekPerformed(long pts) {
			}

			@Override
			public void onDecodeParams(DecodeParams dp) {
				// Textures are deleted and regenerated whenever new decode params arrive, and they
				// are sized for those params before uploadFrame uses them. On the first call the
				// names are still 0, which glDeleteTextures ignores.
				GLES30.glDeleteTextures(textures.length, textures, 0);
				GlUtils.generateTextures(textures);
				TextureUploader.allocateTextures(dp, textures);
			}
		};

		final CallbackEvent playerCallbackEvent = new CallbackEvent(transformer);
		GlUtils.checkGlError("Prepare GL in Export Thread");
		final DurationHelper durationHelper = new DurationHelper();
		renderer = rendererFactory.createRenderer(size.getWidth(), size.getHeight(),
				SyncMode.SYNCHRONOUS);
		// The drawer reads time through durationHelper, whose single range is set only after the
		// player exists.
		pipeline = EffectsDrawer.create(renderer, durationHelper::getTotalPosition, effects.getVisualStack(),
				size.getWidth(), size.getHeight(), true);
		// The player comes last because its callbacks use renderer, pipeline and textures.
		player = playerFactory.create(ctx, uri, playerCallbackEvent, playerListener);

		long durationMs = new MediaDurationReader().getDurationMs(ctx, uri, null);

		// One range covers the whole file, from 0 to durationMs, at speed 1.0.
		durationHelper.setRanges(Collections.singletonList(
				new VideoRecordRange(new ParcelUuid(java.util.UUID.randomUUID()), durationMs,
						1.0f, uri, "video/mp4",
						0L, durationMs, Rotation.ROTATION_0,
						drawParams, ViewMode.GALLERY, null, false)));
	}

	/**
	 * Returns null if any step throws, or if play does not finish. The EGL context is made current
	 * on the calling thread and detached again before returning.
	 */
	public static Bitmap extractFrame(Context ctx, RendererFactory rendererFactory,
									  VideoPlayerFactory playerFactory, Uri uri, Effects effects,
									  long timestampMs, Size surfaceSize, VideoDrawParams params) {
		Bitmap result = null;
		EglCore core = new EglCore(null, 2);
		EglOffscreenSurface surface = new EglOffscreenSurface(core, surfaceSize.getWidth(),
				surfaceSize.getHeight());
		surface.makeCurrent();
		// Set the state before anything begins.
		GLES30.glDisable(GLES30.GL_CULL_FACE);
		GLES30.glDisable(GLES30.GL_DEPTH_TEST);
		GLES30.glDisable(GLES30.GL_BLEND);
		GLES30.glViewport(0, 0, surfaceSize.getWidth(), surfaceSize.getHeight());
		GLES30.glClearColor(0f, 0f, 0f, 0f);
		GlUtils.resetState();
		FrameExtractor extractor = null;
		try {
			extractor = new FrameExtractor(ctx, rendererFactory, playerFactory,
					uri, effects, surface, surfaceSize, params);
			// For example, 1500 ms becomes 1,500,000,000 ns, which is then compared against frame
			// times in the callback.
			long offsetNs = TimeUtils.msToNs(timestampMs);
			result = extractor.decodeFrameAt(offsetNs);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// extractor stays null if the constructor threw, so only GL objects that were created
			// get released.
			if (extractor != null) {
				extractor.release();
			}
			// The context is detached before the surface and the core are released.
			core.makeNothingCurrent();
			surface.release();
			core.release();
		}
		return result;
	}

	private Bitmap decodeFrameAt(long nanos) throws Exception {
		// seekTime must be set before the seek, so that the callback filters frames against the
		// new target.
		seekTime = nanos;
		player.seekTo(TimeUtils.nsToUs(nanos));
		VideoPlayer.PlayState state = player.play();
		// Any end state other than FINISHED becomes an IOException, which extractFrame turns into
		// a null result.
		if (state != VideoPlayer.PlayState.FINISHED) {
			throw new IOException();
		}
		player.clear();
		return lastFrame;
	}

	@Override
	public void release() {
		// Deletes GL objects, so it must run while the context is still current; extractFrame
		// calls it before makeNothingCurrent.
		renderer.release();
		pipeline.release();
		GLES30.glDeleteTextures(textures.length, textures, 0);
	}
}
