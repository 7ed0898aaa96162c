package com.fenriro.sdk.veui.domain

import androidx.annotation.Keep

/**
 * A visual or time effect on the video, stored by the simple class name of its drawable.
 */
@Keep
data class SerializableTimedEffectParams(
    val drawableClassName: String,
    override val startOnTimelineMs: Long,
    override val effectDurationMs: Long,
    val type: Int,
    val additionalInfo: String
) : SerializableEffectParams
