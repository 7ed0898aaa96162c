/*
 * Camera operations that CameraThread delegates to, where its constructor creates a Camera2 as the
 * implementation; lifecycle calls such as prepare, openCamera, closeCamera and release sit beside
 * settings like zoom, torch and metering.
 */
package com.fenriro.android.sdk.camera;

import app.camera.LensFacing;
import app.camera.ViewSizeMode;

interface CameraActions {
    void openCamera();

    void closeCamera();

    void setFlashEnabled(boolean b);

    void setMeteringRegion(float x, float y, int width, int height, boolean enablePriority);

    void setTorch(boolean toTurn);

    void configure(LensFacing facing, int po, boolean mirror);

    void setStabilization(boolean b);

    void prepare();

    void switchCamera();

    void setZoom(int zoom);

    void setPreviewCallback(ViewSizeMode vMode);

    void release();
}
