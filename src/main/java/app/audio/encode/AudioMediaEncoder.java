/*
 * Encodes raw PCM buffers with a MediaCodec audio encoder and, through
 * BaseMediaEncoder.drainEncoder, moves the encoded output to the muxer. prepareCodec must run
 * before any writeFrame, because writeFrame uses the codec it creates. Each writeFrame first
 * drains pending output, waits for a free input buffer and queues the frame, while lastTimestampUs
 * tracks where the next frame would start. signalEnd queues one last small zero-filled buffer at
 * that time, flagged END_OF_STREAM. After that the codec is drained and closed, and later frames
 * are ignored.
 */
package app.audio.encode;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.media.RecordingParams;
import app.sync.EncoderCallback;

public class AudioMediaEncoder extends BaseMediaEncoder implements AudioEncoder.Sink {
    /**
     * Presentation time just past the last queued data; the end-of-stream buffer is stamped with
     * it.
     */
    private long lastTimestampUs;
    private boolean endRequested;
    private boolean finished;

    public AudioMediaEncoder(Muxer muxer, EncoderCallback listener) {
        super(muxer, listener);
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    private void finishEncoding() {
        drainEncoder(DrainMode.END_OF_STREAM);
        close();
    }

    @Override
    public void signalEnd() {
        endRequested = true;
        // End of stream travels on a real input buffer: a zero-filled block of getBytesPerSample()
        // bytes, queued at lastTimestampUs so it follows the earlier audio.
        writeFrame(ByteBuffer.allocate(RecordingParams.getBytesPerSample()), lastTimestampUs);
    }

    @Override
    protected boolean needsEndSignal() {
        // False because the end is marked by the END_OF_STREAM flag on a queued input buffer;
        // signalEndOfInputStream applies only to surface input.
        return false;
    }

    @Override
    public void writeFrame(ByteBuffer frame, long presentationTimeUs) {
        if (finished) {
            return;
        }

        // Draining first frees input buffers held up by unread output.
        drainEncoder(DrainMode.MULTIPLE_FRAMES);

        int undequeuedBytes = 0;

        try {
            int index;
            // Polls with a zero timeout, draining output between attempts, until the codec offers
            // an input buffer; the caller waits meanwhile.
            while ((index = codec.dequeueInputBuffer(0L)) < 0) {
                drainEncoder(DrainMode.MULTIPLE_FRAMES);
            }

            ByteBuffer directBuffer = codec.getInputBuffer(index);
            if (directBuffer != null) {
                // Ensure block isn't too big
                frame.limit(Math.min(frame.limit(), directBuffer.capacity()));
                directBuffer.clear();
                directBuffer.put(frame);
                // position() after put is the byte count actually copied. When the frame was
                // capped to the buffer's capacity, its extra bytes are dropped, not carried to the
                // next call.
                undequeuedBytes = directBuffer.position();

                if (endRequested) {
                    codec.queueInputBuffer(index, 0, undequeuedBytes, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // finished is set before finishEncoding closes the codec, so any later
                    // writeFrame returns at once.
                    finished = true;
                    finishEncoding();
                } else {
                    codec.queueInputBuffer(index, 0, undequeuedBytes, presentationTimeUs, 0);
                }
            }
        } catch (Throwable e) {
            // catch everything to continue the encoding
            Log.w("MediaEncoderAudio", "Cannot process buffer", e);
        }

        // The next start is this frame's time plus framesToMicros of the copied bytes. If a
        // failure occurred before copying, undequeuedBytes stays 0 and the timestamp does not
        // advance.
        lastTimestampUs = presentationTimeUs + RecordingParams.framesToMicros(undequeuedBytes);

        if (listener != null) {
            listener.onFrameWritten();
        }
    }


    public void prepareCodec() {
        try {
            // A creation failure is rethrown unchecked as IllegalStateException.
            codec = MediaCodec.createEncoderByType(RecordingParams.getAudioMime());
        } catch (IOException e) {
            Log.w("MediaEncoderAudio", "Cannot prepare", e);
            throw new IllegalStateException("Cannot create audio encoder", e);
        }
        codec.configure(RecordingParams.createAudioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }
}
