package com.fenriro.sdk.core.effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Packs four longs, an int type and a boolean flag into a native-order direct buffer.
public class EffectParamsBuffer {

    private final ByteBuffer buffer;

    public EffectParamsBuffer(long wTop, long wRight, long wBottom, long wLeft, int wType, boolean wMirrored) {
        // Capacity 40 is four 8-byte longs plus two 4-byte ints; the boolean is stored as the int
        // 1 or 0.
        buffer = ByteBuffer.allocateDirect(40).order(ByteOrder.nativeOrder());
        buffer.putLong(wTop);
        buffer.putLong(wRight);
        buffer.putLong(wBottom);
        buffer.putLong(wLeft);
        buffer.putInt(wType);
        buffer.putInt(wMirrored ? 1 : 0);
        ((Buffer) buffer).rewind();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
