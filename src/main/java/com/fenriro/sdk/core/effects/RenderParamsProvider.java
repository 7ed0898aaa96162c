package com.fenriro.sdk.core.effects;

import java.nio.FloatBuffer;

/**
 * Supplies an effect's render parameters; effects without any return null.
 */
public interface RenderParamsProvider {

    FloatBuffer getBuffer();
}
