/*
 * Receives the events a capture pipeline reports: errors and warnings, progress and countdown,
 * recording state, saved images and videos, preview size, flash and rotation changes. It also
 * receives raw frames, either as a texture with a timestamp and transform matrix or as a pixel
 * buffer with its dimensions.
 */
package app.camera;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.File;
import java.nio.ByteBuffer;

public interface CaptureCallback {

    void onError(Throwable throwable);
    void onComplete();
    void onProgress(int progress);
    void onStateChanged(boolean isRecording);
    void onBitmap(Bitmap mBitmap);
    void onSaved(String filePath);
    void onVideoSaved(File file, long caputre);
    void onWarning(String message);

    void onSizeChanged(int previewWidth, int previewHeight);

    void onFlashChanged(boolean flashEnabled);

    void onRotation(int deviceRotation);

    /**
     * Passes the frame as a texture id plus its own 4x4 transform, not as pixels. onBuffer is the
     * pixel variant.
     */
    void onFrame(
            int textureId,
            Size mPreviewSize,
            long timestamp,
            float[] transformMatrix
    );

    void onCountdown(int secs);

    void onBuffer(ByteBuffer pixels, int width, int height);

}
