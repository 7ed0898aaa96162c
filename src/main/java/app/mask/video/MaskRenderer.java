package app.mask.video;

import android.util.Size;

import com.fenriro.sdk.core.effects.l_2;
import com.fenriro.sdk.core.effects.x_2;
import com.fenriro.sdk.ve.media.DecodeParams;

import java.nio.ByteBuffer;

public interface MaskRenderer extends l_2 {
  void setHandler(EffectListener handler);

  void clearMask();

  void setEffect(x_2 effect);

  /**
   * EffectsDrawer keeps redrawing the layer for as long as this returns false for the frame.
   */
  boolean needsRender(int cameraTex, DecodeParams params);

  void setMode(int mode);

  Size getSize();

  void uploadBuffer(ByteBuffer buffer, DecodeParams params);
}
