/*
 * Immutable pair of a TransformedMask and an int mask value, returned by getters; the fields are
 * package-private so code in this package can also read them directly.
 */
package com.fenriro.sdk.types;

import androidx.annotation.Keep;

@Keep
public final class TransformedMaskGpu {
    /*package*/final TransformedMask meta;

    /*package*/final int mask;

    public TransformedMaskGpu(
            TransformedMask meta,
            int mask
    ) {
        this.meta = meta;
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    public TransformedMask getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return "TransformedMaskGpu{" +
                "meta=" + meta +
                "," + "mask=" + mask +
                "}";
    }
}
