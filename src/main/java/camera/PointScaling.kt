package camera

import android.graphics.PointF
import android.util.Size

/**
 * Mutates and returns the given point; (50,20) from 100x40 to 200x80 gives (100,40).
 */
fun scalePoint(src: Size, point: PointF, dst: Size): PointF {
    return src.scalePointInPlace(point, dst)
}

private fun Size.scalePointInPlace(point: PointF, dst: Size): PointF {
    point.set(
        point.x * dst.width / width,
        point.y * dst.height / height,
    )
    return point
}

/**
 * [point] measured on a screen of this size, scaled in place to [dst].
 */
@JvmName("scalePointFrom")
fun Size.scalePoint(point: PointF, dst: Size): PointF = scalePointInPlace(point, dst)
