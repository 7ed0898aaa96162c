/*
 * Commands that CameraThread accepts. Most map one-to-one onto CameraActions, while stopAndNotify
 * shuts the thread down and then runs a CompletionCallback.
 */
package com.fenriro.android.sdk.camera;

import app.camera.LensFacing;
import app.camera.ViewSizeMode;

interface CameraThreadApi {
    void startPreview();
    void stopPreview();
    void setSurfaceSize(int width, int height);
    void setTorch(boolean toTurn);
    void switchCamera();
    void setZoom(int zoom);
    void setPreviewCallback(ViewSizeMode vMode);
    void setFlashEnabled(boolean b);
    void stopAndNotify(CameraControl.CompletionCallback cbk);
    void setMeteringRegion(float x, float y, int width, int height, boolean enablePriority);
    void setStabilization(boolean b);
    void release();
    void configure(LensFacing facing, int po, boolean c);
}
