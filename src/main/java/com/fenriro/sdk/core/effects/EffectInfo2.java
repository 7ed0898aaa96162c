package com.fenriro.sdk.core.effects;

import java.util.UUID;

/**
 * Describes an effect.
 */
public interface EffectInfo2 {

    /**
     * Unique identifier of the effect
     */
    UUID getUuid();

    /**
     * Int value related to effect
     */
    int getType();
}
