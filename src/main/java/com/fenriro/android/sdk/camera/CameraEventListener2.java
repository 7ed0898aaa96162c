/*
 * Declares the commands a camera event listener accepts on top of BaseEventListener: recording and
 * photo capture, resume and pause, zoom and size, filter and effect selection, a start timestamp,
 * seeking, and full-image processing with a frame callback and a parameter sink. It declares
 * signatures only, with no state or default behaviour.
 */
package com.fenriro.android.sdk.camera;

import app.camera.AudioCaptureMode;
import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamsComposition;
import render.BaseEventListener;
import com.fenriro.sdk.core.params.FullImageDataParams;
import effect.text.FrameCallback;
import effect.text.FrameParamsSink;
import gl.FrameBuffer;

interface CameraEventListener2 extends BaseEventListener {

    void setFilter(PictureInPictureSourceParams filter);

    void startRecording();

    void stopRecording();

    void takePhoto();

    void onResume();

    void onPause();

    void setZoom(float factor);

    void setSize(int width, int height);

    void setRenderListener(PipParamsComposition composition);

    void applyEffect(String filterPath, AudioCaptureMode audioCaptureMode, float speedVideo);

    void setEffectPath(String effectPath);

    void setTimestamp(long startTimestamp);

    void setCameraConfig(FrameBuffer frameBuffer);

    void processFullImage(FullImageDataParams detectedFacesParams, FrameCallback frameCallback, FrameParamsSink stencilsHandler);

    void seekTo(long millis);
}
