/*
 * Declares an activate/deactivate/check contract whose implementation here, CppProxy, forwards
 * each call to native code through a handle held as a long. Instances come from the static native
 * create(id, version) factory. The native object is freed at most once, by an explicit
 * _djinni_private_destroy call or later from finalize.
 */
package com.fenriro.sdk.utils;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface EglContext {

    void activate();

    void deactivate();

    boolean check();

    @Keep
    static final class CppProxy implements com.fenriro.sdk.utils.EglContext
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so no native method is ever called with it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes release idempotent: whichever runs first, the explicit call or
            // finalize, frees the native object, and every later call does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void activate()
        {
            native_activate(this.nativeRef);
        }
        private native void native_activate(long _nativeRef);

        @Override
        public void deactivate()
        {
            native_deactivate(this.nativeRef);
        }
        private native void native_deactivate(long _nativeRef);

        @Override
        public boolean check()
        {
            return native_check(this.nativeRef);
        }
        private native boolean native_check(long _nativeRef);

        public static native EglContext create(int id, int version);
    }
}
