/*
 * Wraps a PCM byte buffer with its channel count, sample rate and duration, and keeps a 16-bit
 * view of the same bytes. The constructor rewinds the buffer and switches it to native byte order
 * before taking that view. toShortArray sizes a short array from the view and passes it with the
 * whole byte buffer to NativeAudioData.copyData.
 */
package com.fenriro.sdk.ve.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioData {
    private final ByteBuffer buffer;
    private final ShortBuffer shortBuffer;
    private final int channels;
    private final int sampleRate;
    private final long durationNs;

    public AudioData(ByteBuffer buffer, int channels, int sampleRate, long durationNs) {
        ((Buffer) buffer).rewind();
        this.buffer = buffer;
        this.shortBuffer = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.durationNs = durationNs;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public short[] toShortArray() {
        // The array length is the view's capacity in shorts, while the byte count passed on is the
        // byte buffer's capacity, twice that number.
        short[] arrayData = new short[shortBuffer.capacity()];
        copyData(buffer, arrayData, buffer.capacity());
        return arrayData;
    }

    private static void copyData(ByteBuffer bb, short[] sa, int size) {
        NativeAudioData.copyData(bb, sa, size);
    }

    @Override
    public String toString() {
        return "AudioData{" +
                "byteBuffer=" + buffer +
                ", shortBuffer=" + shortBuffer +
                ", channels=" + channels +
                ", sampleRate=" + sampleRate +
                ", durationNs=" + durationNs +
                '}';
    }
}
