package com.fenriro.sdk.veui.domain.effects

import androidx.annotation.Keep

/**
 * Where a music effect's sound comes from. Sessions store the constant name, so names must stay.
 */
@Keep
enum class MusicEffectType {
    TRACK,
    VOICE,
    CAMERA_TRACK
}
