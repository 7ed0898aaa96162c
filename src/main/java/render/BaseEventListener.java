package render;

/**
 * Told by the camera when it has handed a new frame to the render engine, so the frame gets drawn.
 */
public interface BaseEventListener {

    /**
     * A frame stamped with timestampNs (System.nanoTime clock) is in the render engine.
     */
    void onFrameAvailable(long timestampNs);
}
