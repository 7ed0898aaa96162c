/*
 * Drives a VideoMediaEncoder from its own handler thread. requestSingleFrame posts a single-frame
 * drain, and requestEndOfStream clears pending requests and posts the final drain. Messages run in
 * order on that thread, so drains never overlap. The end message drains remaining output, signals
 * end of input, closes the encoder and reports the measured duration before the thread quits.
 */
package app.audio.encode;

import android.os.Message;

import app.thread.HandlerBase;
import app.thread.HandlerThreadTask;

class VideoEncoder extends HandlerBase<VideoEncoder.VideoEncodeTask> {
    private static final int MSG_ENCODE_SINGLE_FRAME = 1;
    private static final int MSG_END_STREAM = 2;

    public interface VideoEncoderListener {
        void onFrameEncoded();

        void onStreamEnded(long durationMs);
    }
    static VideoEncoder create(VideoMediaEncoder encoder, VideoEncoderListener listener) {

        return new VideoEncodeTask(encoder, listener).startAndGetHandler();
    }

    void requestSingleFrame() {
        sendMessage(obtainMessage(MSG_ENCODE_SINGLE_FRAME));
    }

    void requestEndOfStream() {
        // Removing every pending message means queued single-frame drains are discarded and the
        // end drain runs next.
        removeCallbacksAndMessages(null);
        sendMessage(obtainMessage(MSG_END_STREAM));
    }

    @Override
    public void handleMessage(Message msg) {
        VideoEncodeTask task = getTask();
        if (task == null) {
            return;
        }

        switch (msg.what) {
            case MSG_ENCODE_SINGLE_FRAME: {
                task.encodeSingleFrame();
            }
            break;
            case MSG_END_STREAM:
                task.finishStream();
                task.quit();
                break;
            default:
                throw new IllegalArgumentException("Unknown Message " + msg.what);
        }
    }


    private VideoEncoder(VideoEncodeTask task) {
        super(task);
    }

    static class VideoEncodeTask extends HandlerThreadTask<VideoEncoder> {
        private final VideoMediaEncoder encoder;
        private final VideoEncoderListener listener;

        VideoEncodeTask(VideoMediaEncoder encoder, VideoEncoderListener listener) {
            super("EncoderThreadVideo");
            this.encoder = encoder;
            this.listener = listener;
        }

        @Override
        protected VideoEncoder createHandler() {
            return new VideoEncoder(this);
        }

        void encodeSingleFrame() {
            // SINGLE_FRAME mode returns after the first released output buffer, or when none is
            // ready.
            boolean finished = encoder.drainEncoder(BaseMediaEncoder.DrainMode.SINGLE_FRAME);
            if (finished) {
                return;
            }

            if (listener != null) {
                listener.onFrameEncoded();
            }
            quit();
        }

        void finishStream() {
            encoder.drainEncoder(BaseMediaEncoder.DrainMode.MULTIPLE_FRAMES);
            // The first pass empties output already ready. This one signals end of input, since
            // needsEndSignal is true, and polls until the flagged buffer arrives.
            encoder.drainEncoder(BaseMediaEncoder.DrainMode.END_OF_STREAM);
            encoder.close();

            // Read after close; it uses only the stored timestamps, not the codec.
            long durationMs = encoder.getDurationMs();

            if (listener != null) {
                listener.onStreamEnded(durationMs);
            }
        }
    }
}
