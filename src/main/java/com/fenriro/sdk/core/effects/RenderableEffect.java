package com.fenriro.sdk.core.effects;

import android.util.Size;

/**
 * Renderable effect
 */
public interface RenderableEffect extends EffectInfo2 {

    /**
     * Key used to cache the effect
     */
    String getCacheKey();

    /**
     * ShaderEffectRenderer feeds a Size like this into its iResolution uniform.
     */
    EffectRenderer createEffectRenderer(Size resurce);

    RenderParamsProvider getRenderParamsProvider();

}
