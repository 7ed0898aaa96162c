/*
 * Turns each camera command into a Message with its own what code and replays it on the camera
 * thread through handleMessage, which unpacks the arguments and calls the matching method of the
 * thread's camera object. Ints travel in arg1 and arg2, booleans travel as ints through encodeFlag
 * and decodeFlag, and other values go in obj, so a sender and its case must agree on where each
 * value sits. Because the handler's queue keeps send order, a configure sent before startPreview
 * is applied before the preview starts.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;

import app.camera.LensFacing;
import app.camera.ViewSizeMode;
import app.thread.HandlerBase;

/**
 * Posts camera commands to the camera thread from any thread; they run there in order.
 */
final class RenderPipeline extends HandlerBase<CameraThread> implements CameraControl {

    /**
     * Each command needs a distinct code, and a code with no case below makes handleMessage throw.
     */
    private static final int MSG_CONFIGURE = 0;
    private static final int MSG_FOCUS = 1;
    private static final int MSG_STOP_PREVIEW = 2;
    private static final int MSG_ZOOM = 3;
    private static final int MSG_RELEASE = 4;
    private static final int MSG_PREVIEW_MODE = 5;
    private static final int MSG_FLASH = 6;
    private static final int MSG_STOP = 7;
    private static final int MSG_STABILIZATION = 8;
    private static final int MSG_START_PREVIEW = 9;
    private static final int MSG_TORCH = 10;
    private static final int MSG_SWITCH = 11;

    RenderPipeline(CameraThread thread) {
        super(thread);
    }

    @Override
    public void configure(LensFacing facing, int po, boolean c) {
        // po goes in arg1 and the mirrored flag in arg2, the slots the MSG_CONFIGURE case reads
        // them from.
        sendMessage(obtainMessage(MSG_CONFIGURE, po, encodeFlag(c), facing));
    }

    /** Focus and exposure on the point (x, y) of a view of width x height. */
    @Override
    public void setFocusRegion(float x, float y, int width, int height, boolean toUseRegion) {
        // The float and int arguments are boxed into the array as Float and Integer, so the
        // MSG_FOCUS case must cast them back as those types and in this order.
        sendMessage(obtainMessage(MSG_FOCUS, new Object[]{x, y, width, height, toUseRegion}));
    }

    /** Closes the camera; it is asked before the thread is stopped. */
    @Override
    public void prepare() {
        sendEmptyMessage(MSG_STOP_PREVIEW);
    }

    void startPreview() {
        sendEmptyMessage(MSG_START_PREVIEW);
    }

    @Override
    public void setZoom(int zoom) {
        sendMessage(obtainMessage(MSG_ZOOM, zoom, 0));
    }

    @Override
    public void suspend() {
        sendEmptyMessage(MSG_RELEASE);
    }

    @Override
    public void setPreviewCallback(ViewSizeMode mode) {
        sendMessage(obtainMessage(MSG_PREVIEW_MODE, mode));
    }

    @Override
    public void setFlashEnabled(boolean b) {
        // Flash and torch are separate commands with separate codes, and each reaches its own
        // camera method.
        sendMessage(obtainMessage(MSG_FLASH, encodeFlag(b), 0));
    }

    void setTorch(boolean on) {
        sendMessage(obtainMessage(MSG_TORCH, encodeFlag(on), 0));
    }

    void switchCamera() {
        sendEmptyMessage(MSG_SWITCH);
    }

    /** Video stabilization is on while a clip is recorded. */
    void setRecording(boolean recording) {
        sendMessage(obtainMessage(MSG_STABILIZATION, encodeFlag(recording), 0));
    }

    /** Stops the camera thread; cbk runs on it once its looper has quit. */
    @Override
    public void requestStop(CompletionCallback cbk) {
        sendMessage(obtainMessage(MSG_STOP, cbk));
    }

    @Override
    public void handleMessage(Message msg) {
        // When the handler no longer has its camera thread, the command is dropped without
        // running.
        CameraThreadApi camera = getTask();
        if (camera == null) {
            return;
        }
        switch (msg.what) {
            case MSG_CONFIGURE:
                camera.configure((LensFacing) msg.obj, msg.arg1, decodeFlag(msg.arg2));
                break;
            case MSG_FOCUS: {
                Object[] a = (Object[]) msg.obj;
                // The casts follow the order setFocusRegion builds the array in: x, y, width,
                // height, toUseRegion.
                camera.setMeteringRegion((Float) a[0], (Float) a[1], (Integer) a[2], (Integer) a[3], (Boolean) a[4]);
                break;
            }
            case MSG_STOP_PREVIEW:
                camera.stopPreview();
                break;
            case MSG_START_PREVIEW:
                camera.startPreview();
                break;
            case MSG_ZOOM:
                camera.setZoom(msg.arg1);
                break;
            case MSG_RELEASE:
                camera.release();
                break;
            case MSG_PREVIEW_MODE:
                camera.setPreviewCallback((ViewSizeMode) msg.obj);
                break;
            case MSG_FLASH:
                camera.setFlashEnabled(decodeFlag(msg.arg1));
                break;
            case MSG_TORCH:
                camera.setTorch(decodeFlag(msg.arg1));
                break;
            case MSG_SWITCH:
                camera.switchCamera();
                break;
            case MSG_STABILIZATION:
                camera.setStabilization(decodeFlag(msg.arg1));
                break;
            case MSG_STOP:
                // The callback rides in obj and is passed on unchanged.
                camera.stopAndNotify((CompletionCallback) msg.obj);
                break;
            default:
                // This is reached only for a code that is sent without a matching case, so a new
                // command needs both a sender and a case here.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
