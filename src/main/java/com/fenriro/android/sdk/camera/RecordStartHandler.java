/*
 * Handler for RecordStartThread: postStart queues a RecordSession that handleMessage passes to
 * startRecording, and postQuit queues a shutdown of the thread.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import app.thread.HandlerBase;

public class RecordStartHandler
        extends HandlerBase<RecordStartThread> {

    private static final int MSG_STOP = 0;
    private static final int MSG_START_RECORDING = 1;

    RecordStartHandler(RecordStartThread object) {
        super(object);
    }

    void postStart(RecordSession recordSession) {
        final Message msg = obtainMessage(MSG_START_RECORDING, recordSession);
        sendMessage(msg);
    }

    /**
     * Pending messages are not cleared here, unlike CameraThreadHandler.postQuit, so starts
     * already queued still run before the stop.
     */
    void postQuit() {
        final Message msg = obtainMessage(MSG_STOP);
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        final RecordStartThread _local = getTask();
        if (_local != null) {
            switch (msg.what) {
                case MSG_STOP:
                    _local.shutdown();
                    break;
                case MSG_START_RECORDING:
                    _local.startRecording((RecordSession) msg.obj);
                    break;
                default:
                    // Unknown codes throw instead of being ignored.
                    throw new RuntimeException("unknown message " + msg.what);
            }
        } else {
            // With the task gone, the message is dropped after a warning.
            Log.w("RecordStartHandler", "Empty camera thread");
        }
    }
}
