/*
 * Contract for the renderer that draws master effects: it takes the effect and its input, reports
 * its output size, and clears its mask.
 */
package app.mask.video;

import android.util.Size;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.UriEffect;
import com.fenriro.sdk.ve.media.DecodeParams;

import java.nio.ByteBuffer;

public interface MaskRenderer extends EffectRenderer {
  void setHandler(EffectListener handler);

  void clearMask();

  void setEffect(UriEffect effect);

  boolean needsRender(int cameraTex, DecodeParams params);

  void setMode(int mode);

  Size getSize();

  void uploadBuffer(ByteBuffer buffer, DecodeParams params);
}
