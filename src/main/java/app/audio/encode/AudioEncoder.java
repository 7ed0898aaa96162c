package app.audio.encode;

import java.nio.ByteBuffer;

/**
 * Produces the PCM of the audio track and hands it to a {@link Sink}; {@link Listener#onComplete}
 * follows the sink's end signal.
 */
public interface AudioEncoder {
    /**
     * Where sources write their samples, or null when the encoder makes its own.
     */
    BufferSink getSource();

    void start();

    void join();

    default void cancel() {
    }

    interface Sink {
        void writeFrame(ByteBuffer frame, long presentationTimeUs);

        void signalEnd();
    }

    interface Listener {
        void onComplete();
    }
}
