package app.sync;

/**
 * Maps capture time onto the recording's timeline when it is recorded at another speed: which
 * frames are kept, and where a kept frame or an audio position lands (nanoseconds).
 */
public interface TimelineMapper {
    long map(long positionNs);

    boolean isFrameAccepted(long timestampNs);

    void registerFrame(long timestampNs);
}
