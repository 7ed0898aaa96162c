/*
 * Camera control commands with a nested single-method CompletionCallback;
 * CameraThread.stopAndNotify runs such a callback once it has shut its thread down.
 */
package com.fenriro.android.sdk.camera;

import app.camera.LensFacing;
import app.camera.ViewSizeMode;

interface CameraControl {

    interface CompletionCallback {
        void run();
    }


    void configure(LensFacing facing, int po, boolean c);

    void setFocusRegion(float x, float y, int width, int height, boolean toUseRegion);

    void prepare();

    void setZoom(int zoom);

    void suspend();

    void setPreviewCallback(ViewSizeMode mode);

    void setFlashEnabled(boolean b);

    void requestStop(CompletionCallback cbk);

}
