package app.export

import android.content.res.Resources

/**
 * The device screen in pixels, the size decoded frames are laid out for.
 */
internal object ScreenSize {

    fun width(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun height(): Int = Resources.getSystem().displayMetrics.heightPixels
}
