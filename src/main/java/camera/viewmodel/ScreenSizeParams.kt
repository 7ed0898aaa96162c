/*
 * Value holder for a top offset and a render Size; equality compares both.
 */
package camera.viewmodel

import android.util.Size

data class ScreenSizeParams(val topOffset: Int, val renderSize: Size)
