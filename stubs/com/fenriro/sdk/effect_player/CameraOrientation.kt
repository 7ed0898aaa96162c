// Stand-in for com.fenriro.sdk.effect_player.CameraOrientation of the native face-AR SDK.
package com.fenriro.sdk.effect_player

enum class CameraOrientation { DEG_0, DEG_90, DEG_180, DEG_270 }
