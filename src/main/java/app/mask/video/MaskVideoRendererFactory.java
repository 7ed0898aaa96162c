package app.mask.video;

import android.util.Size;

import app.render.MediaRenderer;
import app.render.MediaSizeResolver;
import effect.text.SyncMode;

/**
 * Mask renderers for decoded video: each one drives a new engine of the media renderer at the
 * source size, with the source's shorter side as its effect resolution (720 for 720x1280).
 */
public class MaskVideoRendererFactory implements RendererFactory {
  private final MediaRenderer mediaRenderer;
  private final MediaSizeResolver sizeResolver;

  public MaskVideoRendererFactory(MediaRenderer mediaRenderer, MediaSizeResolver sizeResolver) {
    this.mediaRenderer = mediaRenderer;
    this.sizeResolver = sizeResolver;
  }

  @Override public boolean isAvailable() {
    return mediaRenderer.isSupported();
  }

  @Override public MaskRenderer createRenderer(int srcWidth, int srcHeight, SyncMode mode) {
    return new MaskOnVideoRenderer(
        mediaRenderer.createEngine(new Size(srcWidth, srcHeight)),
        sizeResolver,
        Math.min(srcWidth, srcHeight),
        mode);
  }
}
