package com.fenriro.sdk.veui.domain

/**
 * An editor effect in the form stored in the session file.
 */
interface SerializableEffectParams {
    val startOnTimelineMs: Long
    val effectDurationMs: Long
}
