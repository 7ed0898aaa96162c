/*
 * Checks availability and builds a MaskRenderer for a source size and sync mode.
 */
package app.mask.video;

import effect.text.SyncMode;

public interface RendererFactory {
  boolean isAvailable();

  MaskRenderer createRenderer(int srcWidth, int srcHeight, SyncMode mode);
}
