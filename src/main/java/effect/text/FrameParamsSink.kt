package effect.text

import android.graphics.Rect

/**
 * Options of a one-off picture processing: whether the picture is mirrored, and the areas the
 * user marked for retouching (none when null).
 */
class FrameParamsSink(
    val isFlipped: Boolean,
    val acneUserAreas: List<Rect>? = null
)
