package gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface made by an EglCore; the core's context is made current on it to draw.
 */
public abstract class EglSurfaceBase {
    private final EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore, EGLSurface eglSurface) {
        this.eglCore = eglCore;
        this.eglSurface = eglSurface;
    }

    /** Returns false when the context could not be made current on this surface. */
    public boolean makeCurrent() {
        return eglCore.makeCurrent(eglSurface);
    }

    /** Posts the drawn frame; returns false on failure. */
    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /** Sets the timestamp, in nanoseconds, that the next swapped frame carries. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    /** Destroys the EGL surface; the core stays usable. */
    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
