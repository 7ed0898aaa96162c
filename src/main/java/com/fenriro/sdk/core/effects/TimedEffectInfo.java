package com.fenriro.sdk.core.effects;

/**
 * An effect that reports its progress
 */
public interface TimedEffectInfo extends EffectInfo2 {

    /**
     * Current progress of the effect
     */
    float getProgress();
}
