/*
 * Camera-side events headed for the listener; CameraHandler implements each one by posting a
 * message that becomes the matching CameraEventListener callback.
 */
package com.fenriro.android.sdk.camera;

import com.fenriro.sdk.core.params.FullImageDataParams;

interface CameraRequests {
    void requestFullImageData(FullImageDataParams params);
    void requestInfo(String info);
    void requestReady();
    void requestPath(String p);
    void requestRecordingState(boolean b);
    void requestRotation(int rotation);
    void requestCompletion();
}
