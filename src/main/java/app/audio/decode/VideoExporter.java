/*
 * Encodes each ExportItem's list of ranges into one new video file and returns a range describing
 * each output. A single EglCore serves all items. For each item a MediaEncoder is prepared, an EGL
 * window surface is bound to its input surface, and an EffectActivationCallback runs for each
 * range in order. Each range's consumed time accumulates in delta, which becomes the start offset
 * of the next range. On cancellation or failure the encoder, surface, blur state and core are
 * released before a CausedException is thrown.
 */
package app.audio.decode;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.domain.VideoRecordRange;
import com.fenriro.sdk.ve.media.VideoPlayerFactory;

import app.android.TimeUtils;
import app.audio.encode.AudioEncodeData;
import app.audio.encode.ThreadEncoderFactory;
import app.audio.encode.MediaEncoder;
import gl.EglCore;
import gl.EglWindowSurface;
import gl.GlUtils;
import app.media.MediaDurationReader;
import app.media.RecordingParams;
import app.media2.ViewMode;
import app.sync.DualGate;
import app.video.blur.BlurState;
import errors3.CausedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class VideoExporter {

	private final Context context;
	private final VideoPlayerFactory player;
	private final MediaDurationReader mediaInfoReader;

	/**
	 * Volatile so that cancel() called on another thread is seen by the export loop. The flag is
	 * checked only before each item and each range, so a range already being processed runs to its
	 * end.
	 */
	private volatile boolean canceled;

	public VideoExporter(Context context, VideoPlayerFactory player,
						 MediaDurationReader reader) {
		this.canceled = false;
		this.context = context;
		this.player = player;
		this.mediaInfoReader = reader;
	}

	private static void setupGlState(Size surfaceSize) {
		// Set the state before anything begins.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glViewport(0, 0, surfaceSize.getWidth(), surfaceSize.getHeight());
		GLES20.glClearColor(0f, 0f, 0f, 0f);
	}

	private List<VideoRecordRange> exportItems(List<ExportItem> items) throws CausedException {
		final List<VideoRecordRange> exportedVideos = new ArrayList<>(items.size());
		EglCore core = new EglCore(null, 2);
		for (ExportItem item : items) {
			if (canceled) {
				core.release();
				throw new CausedException("Canceled", null);
			}
			Size videoSize = item.size;
			String outputPath = item.file.getAbsolutePath();
			// Reversed items are encoded without source audio and get empty audio data.
			boolean useAudio = !item.reversed;
			List<VideoRecordRange> ranges = item.ranges;
			// One gate is shared by the encoder and every callback of this item.
			DualGate dualGate = new DualGate();

			GlUtils.checkGlError("Prepare GL in Export Thread");
			final AudioEncodeData audioEncodeData;
			if (useAudio) {
				audioEncodeData = AudioEncodeData.ofExtraAudio(Uri.EMPTY);
			} else {
				audioEncodeData = AudioEncodeData.empty();
			}
			MediaEncoder encoder;
			try {
				encoder = new MediaEncoder(null, null,
						new ThreadEncoderFactory(audioEncodeData.getSources()),
						outputPath,
						audioEncodeData,
						dualGate,
						0,
						1,
						RecordingParams.createBaselineVideoFormat(videoSize, 1f),
						videoSize);
				// Must succeed before getInputSurface is used below; if it fails, the core is
				// released and the export stops.
				encoder.prepare();
			} catch (Exception e) {
				core.release();
				throw new CausedException("Cannot create video!", e);
			}

			EglWindowSurface eglWindowSurface = new EglWindowSurface(core, encoder.getInputSurface(), true);
			encoder.start();
			// The surface must be current before setupGlState, because glViewport and glClearColor
			// act on the current context.
			eglWindowSurface.makeCurrent();

			setupGlState(videoSize);
			// Running sum of consumed times. If the first range consumes 2000, the second range
			// starts with delta 2000, in the callback's own units.
			long delta = 0;
			BlurState blurState = new BlurState();
			for (VideoRecordRange range : ranges) {
				if (canceled) {
					encoder.finishInput();
					encoder.stop();
					encoder.release();
					core.release();
					blurState.release();
					eglWindowSurface.release();
					throw new CausedException("Canceled", null);
				}
				Uri contentUri = range.getContentUri();
				// Range values getPlayFromMs() and getPlayToMs() are milliseconds; the callback takes nanoseconds.
				long startNs = TimeUtils.msToNs(range.getPlayFromMs());
				long endNs = TimeUtils.msToNs(range.getPlayToMs());

				EffectActivationCallback callback = new EffectActivationCallback(context, player,
						delta, startNs, endNs, audioEncodeData, contentUri, encoder,
						eglWindowSurface, dualGate, blurState, videoSize,
						range.getRotation(), range.getDrawParams());
				callback.process();
				Long consumedTime = callback.getConsumedTime();
				// A null consumed time means the range failed, and the whole export stops at that
				// range.
				if (consumedTime == null) {
					blurState.release();
					encoder.finishInput();
					encoder.stop();
					encoder.release();
					eglWindowSurface.release();
					core.release();
					throw new CausedException("Could not process video = " + contentUri, null);
				} else {
					delta += consumedTime;
				}
			}

			// Normal teardown: finish input, stop and release the encoder before releasing the
			// surface and the blur state.
			encoder.finishInput();
			encoder.stop();
			encoder.release();
			eglWindowSurface.release();
			blurState.release();

			final VideoRecordRange newRange;
			try {
				final Uri contentUri = Uri.fromFile(new File(outputPath));
				final Uri videoUri = contentUri;
				// The duration is read back from the written file, so the new range spans exactly
				// what was encoded, with rotation 0 and default draw params.
				final long videoLength = mediaInfoReader.getDurationMs(context, videoUri, null);
				newRange = new VideoRecordRange(new ParcelUuid(java.util.UUID.randomUUID()), videoLength,
						1.0f, videoUri, "video/mp4", 0L, videoLength,
						Rotation.ROTATION_0, VideoDrawParams.createDefault(),
						ViewMode.GALLERY, null, false);
			} catch (IllegalArgumentException e) {
				core.release();
				throw new CausedException("Cannot create video!", e);
			}
			exportedVideos.add(newRange);
		}
		// The core is released only after every item is done, because all items share it.
		core.release();
		return exportedVideos;
	}

	public void cancel() {
		canceled = true;
	}

	/**
	 * Runs synchronously on the calling thread; cancel() from another thread is the only way to
	 * stop it early.
	 */
	public List<VideoRecordRange> export(List<ExportItem> items) throws CausedException {
		return exportItems(items);
	}

	/**
	 * Value object for one output: its ranges, target file, reversed flag and frame size. equals
	 * and hashCode cover all four fields.
	 */
	public static final class ExportItem {

		private final List<VideoRecordRange> ranges;
		private final File file;
		private final boolean reversed;

		private final Size size;

		public ExportItem(List<VideoRecordRange> ranges, File file, boolean reversed, Size size) {
			this.ranges = ranges;
			this.file = file;
			this.reversed = reversed;
			this.size = size;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			// Matches on exact class, so an object of any other class is never equal.
			if ((obj == null) || (ExportItem.class != obj.getClass())) {
				return false;
			}
			ExportItem that = (ExportItem) obj;
			return ((reversed == that.reversed)
					&& ranges.equals(that.ranges)
					&& file.equals(that.file)
					&& size.equals(that.size));
		}

		@Override
		public int hashCode() {
			return Objects.hash(ranges, file, reversed, size);
		}
	}
}
