/*
 * Shared output side of the audio and video encoders. drainEncoder pulls encoded buffers from the
 * subclass's MediaCodec and writes them to a Muxer track, which it registers when the codec first
 * reports its output format. Subclasses create codec and decide, through needsEndSignal, whether
 * END_OF_STREAM mode calls signalEndOfInputStream. First and last presentation times seen while
 * draining feed getDurationMs. close stops the codec and, if this encoder's track started, the
 * muxer.
 */
package app.audio.encode;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import app.sync.EncoderCallback;

/**
 * Base for the audio and video encoders that write their output to a {@link Muxer}.
 */
abstract class BaseMediaEncoder implements AutoCloseable {
    /**
     * Created by the subclass and used by drainEncoder and close; close sets it back to null.
     */
    MediaCodec codec;
    private final Muxer muxer;
    /**
     * Stays -1 until the output format is reported and a track is added.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    final EncoderCallback listener;
    private final MediaCodec.BufferInfo bufferInfo;
    private long firstPtsUs;
    private long lastPtsUs;
    /**
     * firstPtsUs comes from the first output buffer with a positive timestamp; buffers stamped 0
     * are passed over for this.
     */
    private boolean awaitingFirstFrame = true;

    BaseMediaEncoder(Muxer muxer, EncoderCallback listener) {
        this.muxer = muxer;
        this.listener = listener;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    protected abstract boolean isAudio();

    protected abstract boolean needsEndSignal();

    protected enum DrainMode {
        /**
         * Closed stream will be signalled
         */
        END_OF_STREAM,
        /**
         * Video only
         */
        SINGLE_FRAME,
        MULTIPLE_FRAMES
    }

    @Override
    public void close() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        // The muxer is stopped only if this encoder registered its track, and a failing stop is
        // logged, not thrown.
        if (muxerStarted) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                Log.w("MediaMuxer", "Cannot close", e);
            }
        }
    }

    boolean drainEncoder(DrainMode mode) {
        Log.d("MediaEncoderBase", "drainEncoder " + (isAudio() ? "audio" : "video") + " with mode " + mode);

        if (mode == DrainMode.END_OF_STREAM && needsEndSignal()) {
            codec.signalEndOfInputStream();
        }

        while (true) {
            final int outputBufIndex;
            try {
                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            } catch (IllegalStateException e) {
                Log.e("MediaEncoderBase", "Exception while dequeueOutputBuffer", e);
                // After a dequeue failure the codec is reset and draining ends with false.
                codec.reset();

                // we have not finished
                return false;
            }

            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (mode == DrainMode.END_OF_STREAM) {
                    // timeout occurred, let's wait till EOS has been signaled
                    continue;
                }
                // empty queue, it's ok
                break;
            }

            if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }

                // should happen before receiving buffers, and should only happen once
                trackIndex = muxer.addTrack(codec.getOutputFormat(), isAudio());
                // Blocks this thread, rechecking every 100 ms, until the muxer reports it has
                // started or stopped. An interrupt is logged and the wait goes on.
                if (!muxer.isReady()) {
                    // Wait until the muxer has started or has been stopped
                    synchronized (muxer) {
                        while (!muxer.hasStarted() && !muxer.isStopped()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                Log.w("MediaMuxer", "Cannot drain encoder", e);
                            }
                        }
                    }
                }

                if (listener != null) {
                    listener.onMuxerStarted();
                }
                muxerStarted = true;
            } else if (outputBufIndex < 0) {
                // other info codes are ignored
            } else {
                if (awaitingFirstFrame && bufferInfo.presentationTimeUs > 0L) {
                    awaitingFirstFrame = false;
                    firstPtsUs = bufferInfo.presentationTimeUs;
                }

                // keep the largest timestamp seen
                lastPtsUs = Math.max(lastPtsUs, bufferInfo.presentationTimeUs);

                ByteBuffer encodedData = codec.getOutputBuffer(outputBufIndex);
                if (encodedData == null) {
                    throw new IllegalArgumentException("Index " + outputBufIndex + " is not a dequeued output bufferor the codec is configured with an output surface");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // codec config data is not written to the muxer
                    bufferInfo.size = 0;
                }

                // A zero size, including codec-config buffers, skips the write, but the buffer is
                // still released below.
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new IllegalStateException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    if (bufferInfo.offset > 0) {
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    }

                    // A rejected write releases the buffer and ends draining with false.
                    if (!muxer.writeSampleData(trackIndex, encodedData, bufferInfo)) {
                        codec.releaseOutputBuffer(outputBufIndex, /* render= */ false);
                        return false;
                    }
                }

                codec.releaseOutputBuffer(outputBufIndex, /* render= */ false);

                // SINGLE_FRAME stops after one released buffer, and any mode stops on a buffer
                // flagged END_OF_STREAM. Otherwise the loop continues, so a MULTIPLE_FRAMES drain
                // ends only when no output is ready.
                if (mode != DrainMode.SINGLE_FRAME && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    continue;
                }

                break;
            }

        }

        return true;
    }

    long getDurationMs() {
        long diffUs = lastPtsUs - firstPtsUs;
        // Adds 1,000,000 / 30 = 33,333 µs. For example, first 1,000,000 µs and last 5,000,000 µs
        // give 4,033,333 µs, rounded to 4033 ms.
        diffUs += TimeUnit.SECONDS.toMicros(1) / 30;
        return Math.round(diffUs / 1000.);
    }
}
