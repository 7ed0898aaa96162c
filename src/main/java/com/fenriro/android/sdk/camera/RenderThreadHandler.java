package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import app.camera.AudioCaptureMode;
import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamsComposition;
import app.render.EventListener;
import app.thread.HandlerBase;
import com.fenriro.sdk.core.params.FullImageDataParams;
import effect.text.FrameCallback;
import effect.text.FrameParamsSink;
import gl.FrameBuffer;

/**
 * Posts commands to the render thread from any thread: camera frames, recording, photos, effects
 * and the preview surface. Each one runs on the render thread's looper, in order.
 */
final class RenderThreadHandler extends HandlerBase<RenderThread> implements CameraEventListener2, ExportPreview {

    private static final int MSG_FRAME = 0;
    private static final int MSG_SURFACE_CREATED = 1;
    private static final int MSG_SURFACE_CHANGED = 2;
    private static final int MSG_SURFACE_DESTROYED = 3;
    private static final int MSG_START_RECORDING = 4;
    private static final int MSG_STOP_RECORDING = 5;
    private static final int MSG_RECORD_STARTED = 6;
    private static final int MSG_TAKE_PHOTO = 7;
    private static final int MSG_PAUSE = 8;
    private static final int MSG_RESUME = 9;
    private static final int MSG_PIP_SOURCE = 10;
    private static final int MSG_LAYOUT = 11;
    private static final int MSG_AR_EFFECT = 12;
    private static final int MSG_LUT = 13;
    private static final int MSG_LUT_INTENSITY = 14;
    private static final int MSG_CLEAR_EFFECTS = 15;
    private static final int MSG_SEEK = 16;
    private static final int MSG_RELEASE_TARGET = 17;
    private static final int MSG_FULL_IMAGE = 18;
    private static final int MSG_SNAPSHOT = 19;

    RenderThreadHandler(RenderThread thread) {
        super(thread);
    }

    @Override
    public void onFrameAvailable(long timestampNs) {
        // Only the newest frame matters: an older one still queued is dropped.
        removeMessages(MSG_FRAME);
        sendMessage(obtainMessage(MSG_FRAME, high(timestampNs), low(timestampNs)));
    }

    void surfaceCreated() {
        sendEmptyMessage(MSG_SURFACE_CREATED);
    }

    void surfaceDestroyed() {
        sendEmptyMessage(MSG_SURFACE_DESTROYED);
    }

    /** The preview surface's size in pixels. */
    @Override
    public void setSize(int width, int height) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    /** Starts a clip at filterPath with the given microphone capture and speed. */
    @Override
    public void applyEffect(String filterPath, AudioCaptureMode audioCaptureMode, float speedVideo) {
        sendMessage(obtainMessage(MSG_START_RECORDING, Float.floatToIntBits(speedVideo), 0, new Object[]{filterPath, audioCaptureMode}));
    }

    /** Resumes drawing after onPause. */
    @Override
    public void startRecording() {
        sendEmptyMessage(MSG_RESUME);
    }

    @Override
    public void stopRecording() {
        sendEmptyMessage(MSG_STOP_RECORDING);
    }

    @Override
    public void onRecordStarted(RecordSession session) {
        sendMessage(obtainMessage(MSG_RECORD_STARTED, session));
    }

    /** The next drawn frame is handed to the listener as a picture. */
    @Override
    public void takePhoto() {
        sendEmptyMessage(MSG_TAKE_PHOTO);
    }

    /** The next drawn frame is saved as a JPEG file at path. */
    void takeSnapshot(String path) {
        sendMessage(obtainMessage(MSG_SNAPSHOT, path));
    }

    @Override
    public void onResume() {
        sendEmptyMessage(MSG_RESUME);
    }

    @Override
    public void onPause() {
        sendEmptyMessage(MSG_PAUSE);
    }

    /** Intensity of the colour effect (LUT), 0..1. */
    @Override
    public void setZoom(float factor) {
        sendMessage(obtainMessage(MSG_LUT_INTENSITY, Float.floatToIntBits(factor), 0));
    }

    /** The picture-in-picture video. */
    @Override
    public void setFilter(PictureInPictureSourceParams filter) {
        sendMessage(obtainMessage(MSG_PIP_SOURCE, filter));
    }

    /** The picture-in-picture layout. */
    @Override
    public void setRenderListener(PipParamsComposition composition) {
        sendMessage(obtainMessage(MSG_LAYOUT, composition));
    }

    /** The AR effect (mask) at effectPath. */
    @Override
    public void setEffectPath(String effectPath) {
        setEffectPath(effectPath, null);
    }

    /** The AR effect (mask) at effectPath; the listener hears when the engine has it active. */
    void setEffectPath(String effectPath, EventListener listener) {
        sendMessage(obtainMessage(MSG_AR_EFFECT, new Object[]{effectPath, listener}));
    }

    /** The colour effect (LUT picture) at path, or none for null. */
    void setColorEffectPath(String path) {
        sendMessage(obtainMessage(MSG_LUT, path));
    }

    void clearEffects() {
        sendEmptyMessage(MSG_CLEAR_EFFECTS);
    }

    /** Position of the picture-in-picture sources, in ms. */
    @Override
    public void setTimestamp(long startTimestamp) {
        seekTo(startTimestamp);
    }

    @Override
    public void seekTo(long millis) {
        sendMessage(obtainMessage(MSG_SEEK, high(millis), low(millis)));
    }

    /** Frees a framebuffer of the render thread's context that another thread is done with. */
    @Override
    public void setCameraConfig(FrameBuffer frameBuffer) {
        sendMessage(obtainMessage(MSG_RELEASE_TARGET, frameBuffer));
    }

    /** Runs a full-quality picture through the render engine; the result goes to the recording listener. */
    @Override
    public void processFullImage(FullImageDataParams detectedFacesParams, FrameCallback frameCallback, FrameParamsSink stencilsHandler) {
        sendMessage(obtainMessage(MSG_FULL_IMAGE, new Object[]{detectedFacesParams, frameCallback, stencilsHandler}));
    }

    @Override
    public void handleMessage(Message msg) {
        RenderThread thread = getTask();
        if (thread == null) {
            Log.w("RenderThreadHandler", "Render thread is gone");
            return;
        }
        switch (msg.what) {
            case MSG_FRAME:
                thread.renderIteration(combine(msg.arg1, msg.arg2));
                break;
            case MSG_SURFACE_CREATED:
                thread.onSurfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                thread.onSurfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_SURFACE_DESTROYED:
                thread.onSurfaceDestroyed();
                break;
            case MSG_START_RECORDING: {
                Object[] args = (Object[]) msg.obj;
                thread.startRecording((String) args[0], (AudioCaptureMode) args[1], Float.intBitsToFloat(msg.arg1));
                break;
            }
            case MSG_STOP_RECORDING:
                // Ends the clip (a clip without frames only reports finished), then drops the session.
                thread.handleError();
                thread.stopRecording();
                break;
            case MSG_RECORD_STARTED:
                thread.setRecordingSession((RecordSession) msg.obj);
                break;
            case MSG_TAKE_PHOTO:
                thread.requestReadback();
                break;
            case MSG_SNAPSHOT:
                thread.prepareSnapshot((String) msg.obj);
                break;
            case MSG_PAUSE:
                thread.pauseRendering();
                break;
            case MSG_RESUME:
                thread.resumeRendering();
                break;
            case MSG_PIP_SOURCE:
                thread.loadImageOverlay((PictureInPictureSourceParams) msg.obj);
                break;
            case MSG_LAYOUT:
                thread.setVideoFilter((PipParamsComposition) msg.obj);
                break;
            case MSG_AR_EFFECT: {
                Object[] args = (Object[]) msg.obj;
                thread.setCameraEffect((String) args[0], (EventListener) args[1]);
                break;
            }
            case MSG_LUT:
                thread.setColorEffectPath((String) msg.obj);
                break;
            case MSG_LUT_INTENSITY:
                thread.setColorEffectIntensity(Float.intBitsToFloat(msg.arg1));
                break;
            case MSG_CLEAR_EFFECTS:
                thread.stopCamera();
                break;
            case MSG_SEEK:
                thread.seekAudioTo(combine(msg.arg1, msg.arg2));
                break;
            case MSG_RELEASE_TARGET:
                thread.releaseTarget((FrameBuffer) msg.obj);
                break;
            case MSG_FULL_IMAGE: {
                Object[] args = (Object[]) msg.obj;
                thread.capturePhoto((FullImageDataParams) args[0], (FrameCallback) args[1], (FrameParamsSink) args[2]);
                break;
            }
            default:
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
