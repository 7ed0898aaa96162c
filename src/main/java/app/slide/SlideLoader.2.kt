package app.slide

import android.util.Size

/**
 * Called once per slide with the shared texture; the returned size chooses zoom or shift.
 */
interface SlideLoader {
	fun measure(textureId: Int, scaler: BitmapScaler): Size
}
