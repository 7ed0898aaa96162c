package app.export;

import android.util.Size;

import com.fenriro.sdk.ve.domain.TimeBundle;

import app.android.TimeUtils;
import app.audio.decode.ErrorListener;
import app.export3.ExportParams;
import gl.GlViewport;
import app.mask.video.EffectsDrawer;
import effects.util.TimeScaleUtils;

/**
 * Renders one track's frames into an EncodeSession. The constructor registers this task as the
 * session's error listener, replacing any earlier one.
 */
abstract class ExportTask implements ErrorListener {
    interface FrameCallback {
        void onFrame(int globalFrame);
    }

    protected final ExportParams source;
    private final int trackId;
    private final long startOffset;
    protected final GlViewport viewport;
    private final EffectsDrawer renderer;
    private final EncodeSession encoder;
    private final long[] frameTimes;
    private final float[] frameScales;
    protected int frameCount;
    ExportTask(ExportParams source, int trackId, long startOffset, EffectsDrawer renderer, EncodeSession encoder, long[] frameTimes, float[] frameScales) {
        this.source = source;
        this.trackId = trackId;
        this.startOffset = startOffset;
        this.renderer = renderer;
        this.encoder = encoder;
        this.frameTimes = frameTimes;
        this.frameScales = frameScales;
        Size size = source.getSize();
        this.viewport = new GlViewport(0, 0, size.getWidth(), size.getHeight());
        this.encoder.setListener(this);
    }

    protected abstract void drawFrame(EffectsDrawer renderer, float timeInSeconds, TimeBundle timeBundle, GlViewport viewport);
    protected abstract void stop2();

    /**
     * The argument is read as nanoseconds. Its whole-millisecond part indexes frameTimes and
     * frameScales (one slot per millisecond, times in microseconds) and is the effects' time in
     * this clip; frames past their end are skipped. The sub-millisecond remainder is scaled by
     * that slot's factor, then added to the slot's start time and startOffset (microseconds).
     */
    protected void processFrame(long movTimeInMicros) {
        int iFrame = TimeUtils.nanosToMillis(movTimeInMicros);
        if (iFrame >= frameTimes.length) {
            return;
        }
        // The remainder is below 1e6, so it fits in an int.
        int movTimeInNanos = (int) (movTimeInMicros % TimeUtils.msToNs(1L));
        long bufferTime = TimeScaleUtils.scaleNanos(movTimeInNanos, frameScales[iFrame]);
        long timeInMicrosForFx = frameTimes[iFrame] + TimeUtils.nsToUs(bufferTime);
        long timeInNanosForG = TimeUtils.usToNs(startOffset + timeInMicrosForFx);
        TimeBundle timeBundle = new TimeBundle(trackId, iFrame);
        final float timeInSeconds = (float) TimeUtils.nanosToSeconds(timeInNanosForG);
        // The encoder surface must be current before drawing. The frame is written only after it
        // is drawn.
        encoder.finish();
        drawFrame(renderer, timeInSeconds, timeBundle, viewport);
        encoder.writeFrame(timeInNanosForG);
        frameCount += 1;
    }

    protected abstract void exportFrames(FrameCallback frameCallback);

    void export(FrameCallback frameCallback) {
        exportFrames(frameCallback);
    }

    void stop() {
        stop2();
    }

}
