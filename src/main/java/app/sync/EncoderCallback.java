package app.sync;

/**
 * Ties the encoders of one export or recording together: the gate steps hold the producer until
 * both tracks have taken a frame, and the encoders report muxer start, written frames and the end
 * of draining. Gates only use the first five; the reports do nothing unless overridden.
 */
public interface EncoderCallback {
    void arrive();

    void armGate();

    void awaitGate();

    void releaseFirst();

    void releaseSecond();

    default void onMuxerStarted() {
    }

    default void onFrameWritten() {
    }

    default void onDrainComplete() {
    }
}
