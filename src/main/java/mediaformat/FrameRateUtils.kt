package mediaformat

import android.media.MediaFormat

object FrameRateUtils {

    /** The frame rate of [format], stored as an int or a float; -1 when it has none. */
    @JvmStatic
    fun getFrameRate(format: MediaFormat): Float {
        if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) return -1f
        return try {
            format.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
        } catch (e: ClassCastException) {
            format.getFloat(MediaFormat.KEY_FRAME_RATE)
        }
    }
}
