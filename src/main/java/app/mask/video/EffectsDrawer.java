/*
 * Renders one video frame through a stack of timed effect layers with OpenGL ES 2.0. Each draw
 * method first writes the source into frames[0]: drawFromTexture and drawFromBuffer send it
 * through the mask renderer when a kind 4 layer is active, and drawWithTransform draws it
 * directly. composeLayers then runs the selected active layers as a chain of framebuffers, blends
 * overlay kinds, and copies the last result into the caller's framebuffer. updateLayers must run
 * before drawing to rebuild the layer list; it reuses renderers cached by cache key and releases
 * those no longer used. Framebuffers are created on demand and kept until release.
 */
package app.mask.video;

import app.media.MediaResource;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;

import android.util.Log;
import android.util.Size;

import app.render.IntensityListener;
import app.video.blur.BlurBackgroundRenderer;
import app.video.blur.BlurLayer;
import blur.Compositor;
import blur.FrameBlender;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.RenderableEffect;
import com.fenriro.sdk.core.effects.UriEffect;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.media.DecodeParams;

import effect.timed.TimedEffect;
import effect.timed.TimedRange;
import effect.timed.VisualTimedEffect;

import gl.FrameBuffer;
import gl.GlUtils;
import gl.GlViewport;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EffectsDrawer implements MediaResource {

  /**
   * Rebuilt by updateLayers in the order of the effects list; composeLayers and the master lookup
   * treat later entries as higher in the stack.
   */
  private final List<BlurLayer> layers;
  /**
   * Index 0 holds the prepared source frame and index i + 1 holds the output of the i-th chained
   * layer, so the source is never overwritten during the chain.
   */
  private final List<FrameBuffer> frames = new ArrayList<>();
  /**
   * Scratch lists that composeLayers clears and refills on every call.
   */
  private final List<BlurLayer> activeLayers = new ArrayList<>();
  private final List<BlurLayer> orderedLayers = new ArrayList<>();
  private final Compositor frameBlender;
  /**
   * One framebuffer per distinct Size, found by Size equality and kept until release.
   */
  private final Map<Size, FrameBuffer> sizeFrames;
  private final BlurBackgroundRenderer maskPass;
  private final BlurBackgroundRenderer compositePass;
  private final FrameBlender fallbackRenderer;
  private final MaskRenderer maskTarget;
  private final Map<String, EffectRenderer> effectRenderers = new HashMap<>();
  private final SizeResolver sizeResolver;
  private final int width;
  private final int height;
  /**
   * Decides whether kind 2 and kind 7 layers take part in the blend pass; kind 5 layers are
   * blended regardless.
   */
  private boolean blendEnabled;
  private ErrorListener errorListener;

  private EffectsDrawer(SizeResolver resolver, List<VisualTimedEffect> effects,
      int width, int height, MaskRenderer renderer, boolean blendEnabled) {
    this.sizeResolver = resolver;
    this.layers = new ArrayList<>();
    this.width = width;
    this.height = height;
    // Created up front because every draw method reads frames.get(0) without growing the list.
    this.frames.add(FrameBuffer.create(width, height));
    this.sizeFrames = new HashMap<>();
    this.frameBlender = new Compositor(false);
    this.maskPass = new BlurBackgroundRenderer(true, width, height);
    this.compositePass = new BlurBackgroundRenderer(false, width, height);
    this.fallbackRenderer = new FrameBlender();
    this.maskTarget = renderer;
    // Stored under a fixed key so releaseStaleEffects and release can tell it apart from renderers
    // created by updateLayers, and so neither of them releases it.
    this.effectRenderers.put("MASK_SHADER_KEY", renderer);
    this.blendEnabled = blendEnabled;
    if(effects != null)
      updateLayers(effects);
  }

  /**
   * Resolves both the layer start and the current time to a single int and returns the difference,
   * clamped at zero. For example, a start of 1000 and a current value of 1500 give 500, which
   * callers divide by 1000 to get 0.5; a current value of 800 gives 0.
   */
  private int getRemainingMs(TimedRange r, TimeBundle b) {
    int start = sizeResolver.resolve(r.getStartWindow(), r.getStartTime());
    int cur = sizeResolver.resolve(b.getWindow(), b.getTime());
    return Math.max(cur - start, 0);
  }

  /**
   * Resolver used by createSimple: callers pass the window first, so any nonzero window throws
   * InvalidParameterException, and otherwise the time is used as is.
   */
  private static int requireZeroWindow(int window, int time) {
    if(window != 0) {
      throw new InvalidParameterException("window should be equal 0");
    } else
      return time;
  }

  /**
   * Draws the master layer into the framebuffer sized by the mask renderer, with 0 as the input
   * texture. The recursion has no depth limit, so the method returns only after a call in which
   * needsRender reported true.
   */
  private FrameBuffer drawLayer(float contrast, int srcFrameTex, BlurLayer layer, DecodeParams decodeParams,
      TimeBundle time) {
    // needsRender is called again on every pass with the same texture and decode parameters.
    boolean firstFrame = !maskTarget.needsRender(srcFrameTex, decodeParams);
    FrameBuffer tmpFrame = getDefaultFrame();
    float positionMks = getRemainingMs(layer, time) / 1e3F;
    layer.drawTo(0, tmpFrame.getFramebufferId(), positionMks, contrast);
    GlUtils.checkGlError("DRAW");
    // Draws again while the mask renderer reports that it did not render this frame
    return firstFrame
        ? drawLayer(contrast, srcFrameTex, layer, decodeParams, time)
        : tmpFrame;
  }

  /**
   * Collects the cache keys of the new effects and releases every cached renderer whose key is
   * absent, except the mask renderer's key.
   */
  private void releaseStaleEffects(List<VisualTimedEffect> effects) {
    Set<String> activeEffects = new HashSet<>();

    for(VisualTimedEffect effect : effects)
      activeEffects.add(effect.getDrawable().getCacheKey());

    Set<String> staleEffects = new HashSet<>();

    for(Map.Entry<String, EffectRenderer> entry : effectRenderers.entrySet()) {
      String key = entry.getKey();
      EffectRenderer renderer = entry.getValue();
      if(!key.equals("MASK_SHADER_KEY") && !activeEffects.contains(key)) {
        staleEffects.add(key);
        renderer.release();
      }
    }

    // Removal happens in a second loop because removing entries while iterating the map's entry
    // set with for-each would throw ConcurrentModificationException.
    for(String key : staleEffects)
      effectRenderers.remove(key);
  }

  /**
   * The chained layers read the previous texture and write to their own frame. The final step
   * binds dstId, restores the caller's viewport, clears, and draws the last texture, flipped when
   * needsFlip is set. With no active layers, src itself is copied.
   */
  private void composeLayers(float contrast, TimeBundle time, GlViewport prevViewport, FrameBuffer src, int dstId, boolean needsFlip) {
    this.activeLayers.clear();
    this.orderedLayers.clear();
    for(int i = 0; i < layers.size(); i++) {
      BlurLayer layer = layers.get(i);
      if(layer.isActiveAt(time))
        activeLayers.add(layer);
    }

    FrameBuffer tmpFrame = src;

    // For example, the active list [A kind 0, B kind 6, C kind 0, D kind 1] visited from the top
    // gives D, then C, then B, while A is skipped because C already filled the kind 0 slot. The
    // result is [B, C, D].
    if(this.activeLayers.size() > 0) {
      boolean filterDone = false;
      boolean transformDone = false;
      boolean backgroundWriterDone = false;

      // Walks from the top: kinds 1, 0 and 9 keep only their topmost layer, kinds 6 and 8 keep all
      for(int i = activeLayers.size() - 1; i >= 0; i--) {
        BlurLayer layer = activeLayers.get(i);

        if(layer.getKind() == 1 && !filterDone) {
          // Inserting at index 0 during the reverse walk keeps orderedLayers in the original
          // bottom-to-top order.
          orderedLayers.add(0, layer);
          filterDone = true;
        }

        if(layer.getKind() == 0 && !transformDone) {
          orderedLayers.add(0, layer);
          transformDone = true;
        }

        if(layer.getKind() == 9 && !backgroundWriterDone) {
          orderedLayers.add(0, layer);
          backgroundWriterDone = true;
        }

        if(layer.getKind() == 6)
          orderedLayers.add(0, layer);

        if(layer.getKind() == 8)
          orderedLayers.add(0, layer);
      }

      // Layer i draws from the previous texture into frames[i + 1], so each layer sees the output
      // of the one below it. Kinds other than 0, 1, 6, 8 and 9 never enter this chain.
      for(int i = 0; i < orderedLayers.size(); i++) {
        BlurLayer layer = orderedLayers.get(i);
        FrameBuffer dstFrame = getFrame(i + 1);
        glBindFramebuffer(GL_FRAMEBUFFER, dstFrame.getFramebufferId());
        glClear(GL_COLOR_BUFFER_BIT);
        int remainingMs = getRemainingMs(layer, time);
        layer.drawTo(tmpFrame.getTextureId(), dstFrame.getFramebufferId(), remainingMs / 1e3F, contrast);
        tmpFrame = dstFrame;
      }

      glEnable(GL_BLEND);

      // Overlay kinds are drawn with blending enabled, passing 0 for the input texture, the target
      // framebuffer and the time, before the final copy.
      for(int i = 0; i < activeLayers.size(); i++) {
        BlurLayer layer = activeLayers.get(i);
        if((blendEnabled && (layer.getKind() == 2 || layer.getKind() == 7))
            || layer.getKind() == 5)
          layer.drawTo(0, 0, 0, contrast);
      }

      glDisable(GL_BLEND);
    }

    glBindFramebuffer(GL_FRAMEBUFFER, dstId);
    prevViewport.apply();

    glClear(GL_COLOR_BUFFER_BIT);
    GlUtils.checkGlError("DRAW INTERNAL CLEAR");
    frameBlender.draw(needsFlip, tmpFrame.getTextureId());
  }

  /**
   * Grows the list with width-by-height frames until the index exists. For example, index 3 on a
   * list of size 1 adds indices 1, 2 and 3; later calls reuse them.
   */
  private FrameBuffer getFrame(int index) {
    while(frames.size() <= index)
      frames.add(FrameBuffer.create(width, height));
    return frames.get(index);
  }

  public static EffectsDrawer create(MaskRenderer maskTarget, SizeResolver sizeResolver, List<VisualTimedEffect> effects, int width, int height, boolean blendEnabled) {
    return new EffectsDrawer(sizeResolver, effects, width, height, maskTarget, blendEnabled);
  }

  /**
   * Builds a drawer with no mask renderer and no blending, so kind 4 master layers cannot be drawn
   * and setHandler does nothing.
   */
  public static EffectsDrawer createSimple(List<VisualTimedEffect> effects, int width, int height) {
    return new EffectsDrawer((time, duration) -> {
      return requireZeroWindow(time, duration);
    }, effects, width, height, null, false);
  }

  /**
   * Returns the cached framebuffer for this size, creating it on the first request.
   */
  private FrameBuffer getSizedFrame(Size s) {
    if(!sizeFrames.containsKey(s))
      sizeFrames.put(s, FrameBuffer.create(s));
    return sizeFrames.get(s);
  }

  private FrameBuffer getDefaultFrame() {
    return getSizedFrame(maskTarget.getSize());
  }

  public void reset() {
    maskTarget.clearMask();
  }

  /**
   * Stale renderers are released before new ones are created, so renderers whose cache keys appear
   * again are reused. Effects that share a cache key share one renderer.
   */
  public void updateLayers(List<VisualTimedEffect> effects) {
    this.layers.clear();
    // Called with the new list before the loop, so an effect that stays in the list keeps its
    // existing renderer.
    releaseStaleEffects(effects);
    Iterator<VisualTimedEffect> it = effects.iterator();
    while(it.hasNext()) {
      TimedEffect timedEffect = it.next();
      // Drawables must be RenderableEffect here, otherwise the cast throws ClassCastException.
      RenderableEffect effect = (RenderableEffect) timedEffect.getDrawable();
      String cacheKey = effect.getCacheKey();
      EffectRenderer renderer = effectRenderers.get(cacheKey);
      // Renderers are created at the drawer's width and height, not at the mask renderer's size.
      if(renderer == null) {
        try {
          renderer = effect.createEffectRenderer(new Size(width, height));
          effectRenderers.put(cacheKey, renderer);
        } catch(IllegalArgumentException e) {
          if(errorListener != null) {
            errorListener.onError(timedEffect.getDrawableUuid());
          } else {
            Log.e("GLEffectsDrawer", "Error while create effect renderer", e);
            renderer = null;
          }
        } catch(IllegalStateException e) {
          Log.e("GLEffectsDrawer", "Cannot create effect renderer", e);
        }
      }

      // Skipped effects leave no gap, so the layer order is the effect order minus failures.
      if(renderer != null)
        layers.add(new BlurLayer(effect, renderer, timedEffect, effect.getRenderParamsProvider()));
    }
  }

  public void setBlendEnabled(boolean blendEnabled) {
    this.blendEnabled = blendEnabled;
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  /**
   * Only the first kind 0 layer receives the value, and its renderer must implement
   * IntensityListener (the LUT renderer does). With no such layer, nothing happens.
   */
  public void setFirstLayerValue(float value) {
    for(BlurLayer layer : layers)
      if(layer.getKind() == 0) {
        ((IntensityListener) layer.getRenderer()).onIntensityChanged(value);
        break;
      }
  }

  public void drawFromTexture(float contrast, int srcFrameTex, TimeBundle time, GlViewport prevViewport, DecodeParams decodeParams, int dstId, boolean needsFlip) {
    BlurLayer masterLayer = null;
    // Picks the topmost active kind 4 layer, the last one in the list; any lower kind 4 layers are
    // ignored for this frame.
    for(int i = layers.size() - 1; i >= 0; i--) {
      BlurLayer layer = layers.get(i);
      if(layer.isActiveAt(time) && layer.getKind() == 4) {
        masterLayer = layer;
        break;
      }
    }

    FrameBuffer dstFrame = frames.get(0);

    // With a master layer, the mask renderer output is copied into frames[0] with the flag set to
    // false. Without one, maskPass renders the source texture into frames[0] with the flag set to
    // true.
    if(masterLayer != null) {
      UriEffect effect = (UriEffect) masterLayer.getEffect();
      maskTarget.setEffect(effect);
      FrameBuffer tmpFrame = drawLayer(contrast, srcFrameTex, masterLayer, decodeParams, time);
      compositePass.render(tmpFrame.getTextureId(), dstFrame.getFramebufferId(), false, decodeParams);
    } else
      maskPass.render(srcFrameTex, dstFrame.getFramebufferId(), true, decodeParams);

    // composeLayers starts from frames[0], which now holds the prepared source.
    composeLayers(contrast, time, prevViewport, dstFrame, dstId, needsFlip);
  }

  /**
   * Same as drawFromTexture, but the master path uploads inputBuffer and draws once, with no
   * needsRender retry. Without a master layer, inputTex is blended into a frame sized by
   * decodeParams.getSize().
   */
  public void drawFromBuffer(float contrast, DecodeParams decodeParams, int[] inputTex, ByteBuffer inputBuffer, TimeBundle time, GlViewport prevViewport, int dstId, boolean needsFlip) {
    BlurLayer masterLayer = null;
    for(int i = layers.size() - 1; i >= 0; i--) {
      BlurLayer layer = layers.get(i);
      if(layer.isActiveAt(time) && layer.getKind() == 4) {
        masterLayer = layer;
        break;
      }
    }

    FrameBuffer dstFrame = frames.get(0);

    if(masterLayer != null) {
      UriEffect effect = (UriEffect) masterLayer.getEffect();
      maskTarget.setEffect(effect);
      maskTarget.uploadBuffer(inputBuffer, decodeParams);
      FrameBuffer tmpFrame = getDefaultFrame();
      float positionMks = getRemainingMs(masterLayer, time) / 1e3F;
      masterLayer.drawTo(0, tmpFrame.getFramebufferId(), positionMks, contrast);
      compositePass.render(tmpFrame.getTextureId(), dstFrame.getFramebufferId(), false, decodeParams);
    } else {
      // The framebuffer and viewport follow the decoded frame size, which can differ from the
      // drawer's width and height; this keeps the blend covering the whole frame.
      FrameBuffer tmpFrame = getSizedFrame(decodeParams.getSize());
      glBindFramebuffer(GL_FRAMEBUFFER, tmpFrame.getFramebufferId());
      glViewport(0, 0, decodeParams.getWidth(), decodeParams.getHeight());
      glClear(GL_COLOR_BUFFER_BIT);
      fallbackRenderer.blend(decodeParams.getColorFormat(), false, inputTex, GlUtils.identityMatrix(), GlUtils.identityMatrix());
      compositePass.render(tmpFrame.getTextureId(), dstFrame.getFramebufferId(), true, decodeParams);
    }

    composeLayers(contrast, time, prevViewport, dstFrame, dstId, needsFlip);
  }

  /**
   * Skips the mask renderer entirely: the source is drawn into frames[0] at the drawer's full
   * size, always flipped, with the caller's scale and YUV matrices, then composed as usual.
   */
  public void drawWithTransform(float contrast, int srcFrameTex, TimeBundle time, GlViewport prevViewport, float[] scaleMatrix, float[] yuvTransformMatrix, int dstId, boolean needsFlip) {
    FrameBuffer dstFrame = frames.get(0);
    glBindFramebuffer(GL_FRAMEBUFFER, dstFrame.getFramebufferId());
    glViewport(0, 0, width, height);
    glClear(GL_COLOR_BUFFER_BIT);
    frameBlender.draw(true, srcFrameTex, scaleMatrix, yuvTransformMatrix);
    composeLayers(contrast, time, prevViewport, dstFrame, dstId, needsFlip);
  }

  /**
   * The listener is cleared first so it receives no calls after release. Every framebuffer, pass
   * and cached renderer is freed, except the mask renderer, which the caller supplied.
   */
  @Override public void release() {
    errorListener = null;

    for(Map.Entry<String, EffectRenderer> entry : effectRenderers.entrySet()) {
      String key = entry.getKey();
      // This skip also covers createSimple, which stores null under this key.
      if(!key.equals("MASK_SHADER_KEY"))
        entry.getValue().release();
    }

    for(FrameBuffer frame : frames)
      frame.release();

    maskPass.release();
    compositePass.release();
    fallbackRenderer.release();
    frameBlender.release();

    for(FrameBuffer frame : sizeFrames.values())
      frame.release();
  }

  /**
   * Only forwards when a mask renderer exists.
   */
  public void setHandler(EffectListener handler) {
    if(maskTarget != null)
      maskTarget.setHandler(handler);
  }

  /**
   * Receives the drawable UUID of an effect whose renderer creation threw
   * IllegalArgumentException.
   */
  public interface ErrorListener {
    void onError(UUID uuid);
  }

  /**
   * Maps a window value (first argument) and a time (second argument) to one int position;
   * getRemainingMs subtracts two such positions.
   */
  public interface SizeResolver {
    int resolve(int duration, int time);
  }
}
