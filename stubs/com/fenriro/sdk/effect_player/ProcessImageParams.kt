// Stand-in for com.fenriro.sdk.effect_player.ProcessImageParams of the native face-AR SDK: options
// of a one-off photo processing (mirroring, areas to retouch, an optional extra mask).
package com.fenriro.sdk.effect_player

import com.fenriro.sdk.types.PixelRect

class ProcessImageParams(
    val acneProcessing: Boolean,
    val acneUserAreas: ArrayList<PixelRect>,
    val extraMask: Any?
)
