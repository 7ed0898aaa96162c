/*
 * Handler that feeds a PhotoTask. postFrame queues a FrameBuffer that handleMessage passes to
 * processFrame, and postQuit queues a shutdown.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;

import app.thread.HandlerBase;
import gl.FrameBuffer;

final class CameraThreadHandler
        extends HandlerBase<PhotoTask> {

    private static final int MSG_STOP = 0;
    private static final int MSG_NEXT_FRAME = 1;

    CameraThreadHandler(PhotoTask object) {
        super(object);
    }

    final void postFrame(FrameBuffer frameBuffer) {
        final Message msg = obtainMessage(MSG_NEXT_FRAME, frameBuffer);
        sendMessage(msg);
    }

    final void postQuit() {
        // Clears every pending frame and callback first, so queued frames are not processed and
        // the stop is not held up behind them.
        removeCallbacksAndMessages(null);
        final Message msg = obtainMessage(MSG_STOP);
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // If the task is gone, the message is ignored without logging.
        final PhotoTask _local = getTask();
        if (_local != null) {
            switch (msg.what) {
                case MSG_STOP:
                    _local.shutdown();
                    break;
                case MSG_NEXT_FRAME:
                    _local.processFrame((FrameBuffer) msg.obj);
                    break;
                default:
                    // Unknown codes throw, unlike CameraHandler, which only logs them.
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }
}
