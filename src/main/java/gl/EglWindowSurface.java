package gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * A window surface on a Surface (a view or an encoder input) or a SurfaceTexture.
 */
public class EglWindowSurface extends EglSurfaceBase {
    private Surface surface;
    private final boolean releaseSurface;

    /** With releaseSurface true, release also releases the Surface. */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore, eglCore.createWindowSurface(surface));
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /** The SurfaceTexture stays owned by the caller. */
    public EglWindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore, eglCore.createWindowSurface(surfaceTexture));
        this.releaseSurface = false;
    }

    @Override
    public void release() {
        super.release();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
