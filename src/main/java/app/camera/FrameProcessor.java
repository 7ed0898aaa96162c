/*
 * Takes one frame as three planes named y, u and v, each with its own row stride, plus width and
 * height. It writes into outPixels and returns a boolean result.
 */
package app.camera;

import java.nio.ByteBuffer;

public interface FrameProcessor {
    boolean process(
            ByteBuffer yBuffer,
            int yRowStride,
            ByteBuffer uBuffer,
            int uRowStride,
            ByteBuffer vBuffer,
            int vRowStride,
            int width,
            int height,
            ByteBuffer outPixels
    );
}
