/*
 * Exports a still picture as a sequence of video frames. The constructor creates a GL texture and
 * passes it, with the scaler, to the slide loader. exportFrames then walks the clip duration one
 * frame step at a time at the recording frame rate, reporting each step's millisecond position to
 * the callback before processFrame renders it through drawFrame and encodes it. drawFrame draws
 * that one texture with an identity matrix as both transforms.
 */
package app.export;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.fenriro.sdk.ve.domain.TimeBundle;

import java.util.concurrent.TimeUnit;

import app.android.TimeUtils;
import app.export3.ExportParams;
import gl.GlUtils;
import gl.GlViewport;
import app.mask.video.EffectsDrawer;
import app.media.RecordingParams;
import app.slide.BitmapScaler;
import app.slide.SlideLoader;

class PictureExportWork extends ExportTask {
    private final int textureId;
    /**
     * Clip length in microseconds; it is converted to nanoseconds to count frames.
     */
    final long duration;

    private final float[] mvpMatrix = new float[16];
    PictureExportWork(ExportParams source, int trackId, long startOffset, long duration, EffectsDrawer renderer, EncodeSession encoder, long[] frameTimes, float[] frameScales, SlideLoader slideLoader, BitmapScaler bitmapScaler) {
        super(source, trackId, startOffset, renderer, encoder, frameTimes, frameScales);
        Matrix.setIdentityM(mvpMatrix, 0);
        this.duration = duration;
        textureId = GlUtils.createTexture();
        slideLoader.measure(textureId, bitmapScaler);
    }

    private void logStats(long startTimeNanos, long endTimeNanos, long totalFrames) {
        String log = "Processing Image File to " + totalFrames + " frames done. AVG = " + TimeUtils.nanosToMillis((endTimeNanos - startTimeNanos) / totalFrames) + " ms per frame";
        VideoExporter.ExportLog.logTiming(source, log, startTimeNanos, endTimeNanos);
    }

    @Override
    public void onError(Throwable t) {
        // Encoding failures are only logged, and the frame loop keeps running.
        Log.w(ExportTask.class.getSimpleName(), "Failed to encode picture video frame", t);
    }

    @Override
    protected void exportFrames(FrameCallback frameCallback) {
        long timeStarted = SystemClock.elapsedRealtimeNanos();
        // At 30 fps this is 1,000,000,000 / 30 = 33,333,333 ns, truncated.
        long frameStepNanos = TimeUnit.SECONDS.toNanos(1) / RecordingParams.getVideoFrameRate();
        // Partial frames are dropped: 2,000,000 µs gives 2,000,000,000 / 33,333,333 = 60 frames.
        long totalFrames = (TimeUtils.usToNs(duration) / frameStepNanos);
        try {
            for (int i = 0; i < totalFrames; ++i) {
                long movTimeInNanos = frameStepNanos * i;
                // Frame 1 starts at 33,333,333 ns, which the callback sees as 33 ms.
                int iFrame = TimeUtils.nanosToMillis(movTimeInNanos);
                frameCallback.onFrame(iFrame);
                // processFrame reads this value as nanoseconds.
                processFrame(movTimeInNanos);
            }
            long timeFinished = SystemClock.elapsedRealtimeNanos();
            logStats(timeStarted, timeFinished, totalFrames);
        } finally {
            // The texture is deleted even if a frame throws, so it is not kept after this export.
            int[] textures = {textureId};
            GLES20.glDeleteTextures(1, textures, 0);
        }
    }

    @Override
    protected void stop2() {
        Log.d(ExportTask.class.getSimpleName(), "PictureExportWork stop()");
    }

    @Override
    protected void drawFrame(EffectsDrawer renderer, float timeInSeconds, TimeBundle timeBundle, GlViewport viewport) {
        renderer.drawWithTransform(timeInSeconds, textureId, timeBundle, viewport, mvpMatrix, mvpMatrix, 0, false);
    }
}
