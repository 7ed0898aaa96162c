/*
 * Callbacks that CameraHandler delivers on its Handler's thread, one per message code it
 * dispatches; camera-side work reaches this listener only through those posted messages, not by
 * direct calls.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;

import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;

interface CameraEventListener {
    void onError(Throwable  e);
    void onStopped();
    void onRecordingState(boolean isRec);
    void onPhotoCaptured(Bitmap bitmap);
    void onPathReady(String path);
    void onSizeChanged(int width, int height);
    void onDisplayRotation(int rotation);
    void onReady();
    void onFullImageData(FullImageDataParams params);
    void onMirrorChanged(boolean isMirrored);
    void onFrameData(ByteBuffer buffer);
    void onInfo(String info);
}
