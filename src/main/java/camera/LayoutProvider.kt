/*
 * Builds CameraLayout items from a screen size and an insets offset.
 */
package camera

import android.util.Size
import overlay.CameraLayout

interface LayoutProvider {
    fun layoutItems(insetsOffset: Int, screenSize: Size): List<CameraLayout>
}
