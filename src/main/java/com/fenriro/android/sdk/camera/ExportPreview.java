package com.fenriro.android.sdk.camera;

/**
 * Told when a record session has started its encoders, so its frames can be written from then on.
 */
public interface ExportPreview {
    void onRecordStarted(RecordSession session);
}
