/*
 * Thread whose RecordStartHandler runs RecordSession.start, so the Recorder is set up off the
 * caller's thread.
 */
package com.fenriro.android.sdk.camera;

import app.thread.HandlerThreadTask;

public class RecordStartThread
        extends HandlerThreadTask<RecordStartHandler> {

    public RecordStartThread() {
        super("RecordStartThread");
    }

    @Override
    protected RecordStartHandler createHandler() {
        return new RecordStartHandler(this);
    }

    void startRecording(RecordSession s) {
        s.start();
    }
}
