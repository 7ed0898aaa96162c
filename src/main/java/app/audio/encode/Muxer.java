package app.audio.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An mp4 MediaMuxer shared by the encoders of one file. It starts once all expected tracks are
 * added and stops when every encoder that saw it start has called {@link #stop}. Waiters are woken
 * through this object's monitor. When an audio-only file is given, the audio track is written to it
 * too.
 */
public class Muxer {
    private final MediaMuxer muxer;
    private final MediaMuxer audioMuxer;
    private final int expectedTracks;
    private int addedTracks;
    private int activeTracks;
    private int audioTrack = -1;
    private int audioCopyTrack = -1;
    private boolean started;
    private boolean stopped;

    public Muxer(String path, int expectedTracks, String audioOnlyPath) throws IOException {
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaMuxer audio = null;
        if (audioOnlyPath != null) {
            try {
                audio = new MediaMuxer(audioOnlyPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException | RuntimeException e) {
                this.muxer.release();
                throw e;
            }
        }
        this.audioMuxer = audio;
        this.expectedTracks = expectedTracks;
    }

    public synchronized int addTrack(MediaFormat format, boolean isAudio) {
        int index = muxer.addTrack(format);
        if (isAudio) {
            audioTrack = index;
            if (audioMuxer != null) {
                audioCopyTrack = audioMuxer.addTrack(format);
            }
        }
        addedTracks++;
        if (addedTracks == expectedTracks && !stopped) {
            muxer.start();
            if (audioMuxer != null) {
                audioMuxer.start();
            }
            started = true;
            activeTracks = addedTracks;
            notifyAll();
        }
        return index;
    }

    public synchronized boolean isReady() {
        return started || stopped;
    }

    public synchronized boolean hasStarted() {
        return started;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Returns false once the muxer is stopped or when it rejects the sample.
     */
    public synchronized boolean writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (stopped) {
            return false;
        }
        try {
            if (trackIndex == audioTrack && audioMuxer != null) {
                audioMuxer.writeSampleData(audioCopyTrack, data.duplicate(), info);
            }
            muxer.writeSampleData(trackIndex, data, info);
            return true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.w("MediaMuxer", "Cannot write sample", e);
            return false;
        }
    }

    /**
     * One call per encoder that saw the start; the file is finished by the last one.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        if (--activeTracks > 0) {
            return;
        }
        stopped = true;
        notifyAll();
        try {
            muxer.stop();
            if (audioMuxer != null) {
                audioMuxer.stop();
            }
        } finally {
            release();
        }
    }

    /**
     * Stops at once, keeping whatever was written; encoders waiting for the start are woken.
     */
    public synchronized void abort() {
        if (stopped) {
            return;
        }
        stopped = true;
        notifyAll();
        if (started) {
            try {
                muxer.stop();
                if (audioMuxer != null) {
                    audioMuxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w("MediaMuxer", "Cannot stop", e);
            }
        }
        release();
    }

    private void release() {
        muxer.release();
        if (audioMuxer != null) {
            audioMuxer.release();
        }
    }
}
