package app.audio.encode;

import android.os.ParcelUuid;

import app.media.AudioSample;

/**
 * Receives audio samples tagged with the uuid of their source.
 */
public interface BufferSink {
    /**
     * Each sample carries its source uuid, so several sources can share one sink.
     */
    void write(ParcelUuid uuid, AudioSample sample);
}
