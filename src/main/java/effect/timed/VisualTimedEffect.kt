/*
 * A timed effect wrapping a renderable effect. By default it starts at TimeBundle(0, 0), and its
 * end uses Int.MAX_VALUE for both window and time, so it is active from the start onward and
 * hasUnboundedEnd is true.
 */
package effect.timed

import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.TimeBundle

class VisualTimedEffect(
    effectDrawable: RenderableEffect,
    startTimeBundle: TimeBundle = TimeBundle(0, 0),
    startTotal: Int = 0,

    endTimeBundle: TimeBundle = TimeBundle(Int.MAX_VALUE, Int.MAX_VALUE),
    endTotal: Int = Int.MAX_VALUE
) : TimedEffect<RenderableEffect>(
    effectDrawable,
    startTimeBundle.window,
    startTimeBundle.time,
    startTotal,
    endTimeBundle.window,
    endTimeBundle.time,
    endTotal
) {

    override fun toString(): String {
        return "VisualTimedEffect{" + super.toString()
    }
}
