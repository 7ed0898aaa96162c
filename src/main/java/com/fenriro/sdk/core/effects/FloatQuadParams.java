/*
 * Holds the four corners of a quad as eight floats and copies them into a native-order direct
 * FloatBuffer for a renderer to read. setValues rewrites that same buffer in place, so a caller
 * that kept the result of getBuffer sees the new corners on its next read.
 */
package com.fenriro.sdk.core.effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Eight quad coordinates exposed as a direct float buffer.
 */
public class FloatQuadParams implements RenderParamsProvider {

    // x0, y0, x1, y1, x2, y2, x3, y3
    private final float[] values = new float[8];
    private final FloatBuffer floatBuffer;

    public FloatQuadParams(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // At 4 bytes per float and 8 values, the buffer is 32 bytes. put advances the position to
        // 8, and rewind sets it back to 0 so readers start at x0 instead of finding nothing
        // remaining.
        floatBuffer = ByteBuffer.allocateDirect(4 * values.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        values[0] = x0;
        values[1] = y0;
        values[2] = x1;
        values[3] = y1;
        values[4] = x2;
        values[5] = y2;
        values[6] = x3;
        values[7] = y3;
        ((Buffer) floatBuffer.put(values)).rewind();
    }

    public FloatQuadParams(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        this((float) x0, (float) y0, (float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
    }

    public FloatQuadParams() {
        this(0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public synchronized FloatBuffer getBuffer() {
        return floatBuffer;
    }

    public synchronized void setValues(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        values[0] = x0;
        values[1] = y0;
        values[2] = x1;
        values[3] = y1;
        values[4] = x2;
        values[5] = y2;
        values[6] = x3;
        values[7] = y3;
        synchronized (this) {
            ((Buffer) floatBuffer.put(values)).rewind();
        }
    }
}
