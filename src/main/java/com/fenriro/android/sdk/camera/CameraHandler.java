/*
 * Moves camera events onto the Looper thread this Handler is bound to. Each request method packs
 * its value into a Message, using obj or arg1, and handleMessage unpacks it into the matching
 * CameraEventListener callback. The listener is held weakly, so once it has been collected, queued
 * and later messages are dropped without any callback.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenriro.sdk.core.params.FullImageDataParams;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

final class CameraHandler extends Handler implements CameraRequests {

    /**
     * Message codes that handleMessage switches on; each needs a distinct value, or one event
     * would be delivered as another.
     */
    private static final int MSG_PATH_READY = 1;
    private static final int MSG_CAMERA_READY = 2;
    private static final int MSG_RECORDING_STATE = 3;
    private static final int MSG_MIRROR_CHANGED = 4;
    private static final int MSG_FRAME_DATA = 5;
    private static final int MSG_FULL_IMAGE_DATA = 6;
    private static final int MSG_DISPLAY_ROTATION = 7;
    private static final int MSG_PHOTO_READY = 8;
    private static final int MSG_CAMERA_INFO = 10;
    private static final int MSG_SIZE_CHANGED = 11;
    private static final int MSG_ERROR = 12;
    private static final int MSG_CAMERA_STOPPED = 13;

    /**
     * Raw WeakReference, so handleMessage has to cast what get() returns; the handler never keeps
     * the listener alive.
     */
    private final WeakReference listenerRef;

    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so the
     * handler must be built on the thread that should receive the callbacks.
     */
    CameraHandler(CameraEventListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Not part of CameraRequests, so a caller needs the concrete CameraHandler type to send a
     * photo.
     */
    public void sendPhoto(Bitmap photo) {
        Message msg = new Message();
        msg.what = MSG_PHOTO_READY;
        msg.obj = photo;
        sendMessage(msg);
    }

    public void requestMirror(boolean isMirrored) {
        Message msg = new Message();
        msg.what = MSG_MIRROR_CHANGED;
        // The boolean is autoboxed into obj and unboxed by the Boolean cast in handleMessage.
        msg.obj = isMirrored;
        sendMessage(msg);
    }

    public void requestError(Throwable e) {
        final Message msg = obtainMessage(MSG_ERROR, e);
        sendMessage(msg);
    }

    @Override
    public void requestFullImageData(FullImageDataParams params) {
        Message msg = new Message();
        msg.what = MSG_FULL_IMAGE_DATA;
        msg.obj = params;
        sendMessage(msg);
    }

    @Override
    public void requestInfo(String info) {
        Message msg = new Message();
        msg.what = MSG_CAMERA_INFO;
        msg.obj = info;
        sendMessage(msg);
    }

    @Override
    public void requestReady() {
        Message msg = new Message();
        msg.what = MSG_CAMERA_READY;
        sendMessage(msg);
    }

    @Override
    public void requestPath(String path) {
        final Message msg = obtainMessage(MSG_PATH_READY, path);
        sendMessage(msg);
    }

    @Override
    public void requestRecordingState(boolean toogle) {
        Message msg = new Message();
        msg.what = MSG_RECORDING_STATE;
        msg.obj = toogle;
        sendMessage(msg);
    }

    @Override
    public void requestRotation(int rotation) {
        // Rotation travels in arg1 rather than obj, so no boxing is needed; arg2 is filled with 0
        // and never read.
        final Message msg = obtainMessage(MSG_DISPLAY_ROTATION, rotation, 0);
        sendMessage(msg);
    }

    @Override
    public void requestCompletion() {
        // Carries no payload; it turns into onStopped.
        final Message msg = obtainMessage(MSG_CAMERA_STOPPED);
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // A null listener means it has been collected, and then the message is discarded.
        CameraEventListener cameraEventListener = (CameraEventListener) listenerRef.get();
        if (cameraEventListener != null) {
            switch (msg.what) {
                case MSG_CAMERA_READY:
                    cameraEventListener.onReady();
                    break;
                case MSG_PATH_READY:
                    cameraEventListener.onPathReady((String) msg.obj);
                    break;
                case MSG_RECORDING_STATE:
                    cameraEventListener.onRecordingState((Boolean) msg.obj);
                    break;
                case MSG_PHOTO_READY:
                    cameraEventListener.onPhotoCaptured((Bitmap) msg.obj);
                    break;
                case MSG_MIRROR_CHANGED:
                    cameraEventListener.onMirrorChanged((Boolean) msg.obj);
                    break;
                case MSG_SIZE_CHANGED:
                    // arg1 carries the width and arg2 the height.
                    cameraEventListener.onSizeChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_FRAME_DATA:
                    cameraEventListener.onFrameData((ByteBuffer) msg.obj);
                    break;
                case MSG_FULL_IMAGE_DATA:
                    cameraEventListener.onFullImageData((FullImageDataParams) msg.obj);
                    break;
                case MSG_DISPLAY_ROTATION:
                    cameraEventListener.onDisplayRotation(msg.arg1);
                    break;
                case MSG_CAMERA_INFO:
                    cameraEventListener.onInfo((String) msg.obj);
                    break;
                case MSG_ERROR:
                    cameraEventListener.onError((Throwable) msg.obj);
                    break;
                case MSG_CAMERA_STOPPED:
                    cameraEventListener.onStopped();
                    break;
                default:
                    // An unknown code is only logged, unlike CameraThreadHandler, which throws.
                    Log.w("CameraHandler", "Unknown msg: " + msg.what);
                    break;
            }
        }
    }
}
