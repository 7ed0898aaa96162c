/*
 * A timed effect whose speed comes from its effect info, with start and end given as TimeBundles.
 * The default end bundle contains Int.MAX_VALUE, so hasUnboundedEnd is true until setEndBounds
 * narrows it.
 */
package effect.timed

import com.fenriro.sdk.core.effects.TimedEffectInfo
import com.fenriro.sdk.ve.domain.TimeBundle

class SpeedTimedEffect(
    effectDrawable: TimedEffectInfo,
    startTimeBundle: TimeBundle = TimeBundle(0, 0),
    startTotal: Int = 0,

    endTimeBundle: TimeBundle = TimeBundle(0, Int.MAX_VALUE),
    endTotal: Int = Int.MAX_VALUE
) : TimedEffect<TimedEffectInfo>(
    effectDrawable,
    startTimeBundle.window,
    startTimeBundle.time,
    startTotal,
    endTimeBundle.window,
    endTimeBundle.time,
    endTotal
) {

    /**
     * Reads drawable.progress on every access and keeps no copy of it.
     */
    val speed: Float
        get() = drawable.progress

    override fun toString(): String {
        return "SpeedTimedEffect{" + super.toString()
    }
}
