package app.editor

import android.util.Size
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams

/**
 * Creates coordinates params for the object effect.
 *
 * @param x left coordinate of the effect, top-left pixel (if -1, the center of video is taken)
 * @param y top coordinate of the effect, top-left pixel (if -1, the center of video is taken)
 * @param width effect original width
 * @param height effect original height
 * @param videoSize Size of the video
 * @param scale scale for the effect
 * @param rotation rotation angle on which you want to rotate effect
 */
fun createCoordinatesParams(
    x: Float = -1f,
    y: Float = -1f,
    width: Int,
    height: Int,
    videoSize: Size,
    scale: Float = 1f,
    rotation: Float = 0f,
): FenneNorCoordinatesParams {
    val ratio: Float = 0.8f
    // The effect is laid out within 80% of the video width.
    val w: Float = videoSize.width * ratio

    // Default x centers the effect in that band. For example, video 1000 and width 200 give w =
    // 800 and xCoord = 300.
    val xCoord: Float = if (x == -1f) {
        ((w - width) / 2)
    } else {
        x
    }

    val diff = w / (width * scale)

    // explicit passing 'diff' if xCoordinate less than 0
    val matrixKoef = if (xCoord < 0 && width != 0 && scale != 0f) {
        diff
    } else {
        1f
    }

    // Default y centers against the full video height, not a reduced band.
    val yCoord = if (y == -1f) {
        (videoSize.height.toFloat() - height) / 2
    } else {
        y
    }
    // Adds the 10% left margin, so a default x centers in the full frame: 300 + 100 = 400 = (1000
    // - 200) / 2.
    val clipX: Float = (xCoord + videoSize.width * 0.1f)

    return FenneNorCoordinatesParams(
        clipX,
        yCoord,
        width.toFloat(),
        height.toFloat(),
        scale * matrixKoef,
        rotation,
    )
}
