// Stand-in for com.fenriro.sdk.core.params.CameraOrientation of the native core library: the
// rotation of a frame relative to the screen.
package com.fenriro.sdk.core.params

enum class CameraOrientation { DEG_0, DEG_90, DEG_180, DEG_270 }
