package gl;

/**
 * A pbuffer surface, used to make a context current where no window exists.
 */
public class EglOffscreenSurface extends EglSurfaceBase {

    public EglOffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore, eglCore.createOffscreenSurface(width, height));
    }
}
