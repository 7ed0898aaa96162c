/*
 * One video recording. start builds, prepares and starts a Recorder on its own; writeFrame makes
 * the encoder's EGL window surface current when the frame is accepted; encodeFrame stamps and
 * swaps that frame; stop and finish end the recording. start must come before the other calls,
 * since recorder is null until then, and encodeFrame needs a prior writeFrame that returned true,
 * since that call creates encoder. Timestamps are stretched by the inverse of timeScale.
 */
package com.fenriro.android.sdk.camera;

import android.net.Uri;
import android.util.Size;

import app.audio.encode.AudioEncodeData;
import app.audio.encode.AudioSource;
import app.audio.encode.BufferSink;
import encoding.Recorder;
import app.audio.encode.RecordingHandler;
import app.audio.encode.ThreadEncoderFactory;
import app.sync.TimelineMapper;
import gl.EglCore;
import gl.EglWindowSurface;

import java.util.List;

public class RecordSession {

    /**
     * -1 means encodeFrame has not run yet; the first call stores its time here.
     */
    private long startTimeNs = -1;
    private final ExportPreview handler;
    private final String outputPath;
    private final float timeScale;
    private final RecordingHandler listener;
    private final Size size;
    private EglWindowSurface encoder;
    private Recorder recorder;
    private final List<AudioSource> sources;
    /**
     * volatile so that writeFrame sees a stop made on another thread.
     */
    private volatile boolean stopped = false;

    RecordSession(String outPath,
                   float timeScale,
                   ExportPreview handler,
                   RecordingHandler listener,
                   Size size,
                   List<AudioSource> audioSource) {
        this.outputPath = outPath;
        this.timeScale = timeScale;
        this.handler = handler;
        this.listener = listener;
        this.size = size;
        this.sources = audioSource;
    }

    // scales the time elapsed since prevTs by the inverse of the time scale
    private long interpolateTimestamp(long prevTs, long nextTs) {
        // For timeScale 2, prevTs 1000 and nextTs 3000: 1000 + 0.5 * 2000 = 2000.
        return prevTs + (long) (1.0 / timeScale * (nextTs - prevTs));
    }

    void finish() {
        recorder.finish();
    }

    public BufferSink getResult() {
        // Returns null before start has created the recorder.
        return recorder != null ? recorder.getResult() : null;
    }

    void start() {
        try {
            // Clears a previous stop so the session can record again.
            stopped = false;
            recorder = new Recorder(
                    handler, listener, new ThreadEncoderFactory(sources),
                    outputPath, new AudioEncodeData(sources, Uri.EMPTY),
                    null, null, timeScale, null, size);

            recorder.prepare();
            recorder.start();
            handler.onRecordStarted(this);
        } catch (Exception e) {
            // Any failure is reported to the listener rather than rethrown, and onRecordStarted is
            // then skipped.
            listener.sendError(e);
        }
    }

    public void releaseEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    boolean writeFrame(EglCore eglCore, long timestamp) {
        if (stopped) {
            return false;
        }
        final TimelineMapper mapper = recorder.getTimelineMapper();
        // A frame is accepted when there is no mapper, or when the mapper accepts its time scaled
        // from the recorder's start.
        final boolean processFrame = mapper == null || mapper.isFrameAccepted(interpolateTimestamp(recorder.getStartTime(), timestamp));

        if (processFrame) {
            if (encoder == null) {
                // Created on the first accepted frame, wrapping the recorder's input surface in
                // the caller's EGL context.
                encoder = new EglWindowSurface(eglCore, recorder.getInputSurface(), true);
            }
            // Callers should render and call encodeFrame only when this returns true.
            return encoder.makeCurrent();
        }
        return false;
    }

    void stop() {
        stopped = true;
        recorder.stop();
    }

    long encodeFrame(long systemNanoTime) {
        if (startTimeNs == -1) {
            startTimeNs = systemNanoTime;
        }

        final long startTs = recorder.getStartTime();
        final long frameTs = interpolateTimestamp(startTs, systemNanoTime);

        final TimelineMapper mapper = recorder.getTimelineMapper();
        if (mapper != null) {
            // The mapper records the same scaled time that the frame is stamped with.
            mapper.registerFrame(frameTs);
        }

        encoder.setPresentationTime(frameTs);
        encoder.swapBuffers();
        // Scaled time since the first encodeFrame: with timeScale 2, a first call at 1,000,000 ns
        // and a current one at 5,000,000 ns give 1,000,000 + 2,000,000 - 1,000,000 = 2,000,000.
        return interpolateTimestamp(startTimeNs, systemNanoTime) - startTimeNs;
    }

}
