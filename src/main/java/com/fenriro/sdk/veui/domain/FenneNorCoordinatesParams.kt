/*
 * Holds position, size, scale and rotation as a Parcelable value whose fields all default to zero,
 * alongside shared scale and rotation constants.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class FenneNorCoordinatesParams(
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val scale: Float = 0f,
    val rotation: Float = 0f,
): Parcelable {
    companion object {
        const val SCALE_FACTOR_DEFAULT = 1f
        const val SCALE_FACTOR_WIDTH = 0.8f
        const val SCALE_FACTOR_WIDTH_INDENT = 0.1f
        const val SCALE_FACTOR_MIN = 0.2f
        const val SCALE_FACTOR_MAX = 10f
        /**
         * Text gets a wider, lower range, 0.05 to 4, than the general 0.2 to 10.
         */
        const val SCALE_FACTOR_TEXT_MIN = 0.05f
        const val SCALE_FACTOR_TEXT_MAX = 4f
        const val ROTATION_DEFAULT = 0f
        const val UNSPECIFIED_COORDINATE = -1f
    }
}
