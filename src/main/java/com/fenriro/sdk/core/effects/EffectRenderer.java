package com.fenriro.sdk.core.effects;

import app.media.MediaResource;

import java.nio.FloatBuffer;

/**
 * Release of GL objects comes through the inherited MediaResource release().
 */
public interface EffectRenderer extends MediaResource {
    /**
     * Renders the effect using the given texture.
     */
    void render(int texture_id, int rotation, FloatBuffer tex_mtx, float iTimes, float iTimeDelta);
}
