package effect.timed

import com.fenriro.sdk.core.effects.v_2
import com.fenriro.sdk.ve.domain.TimeBundle

/**
 * The default end holds Int.MAX_VALUE in one field, so hasUnboundedEnd() is true.
 */
class SpeedTimedEffect(
    effectDrawable: v_2,
    startTimeBundle: TimeBundle = TimeBundle(0, 0),
    startTotal: Int = 0,

    endTimeBundle: TimeBundle = TimeBundle(0, Int.MAX_VALUE),
    endTotal: Int = Int.MAX_VALUE
) : TimedEffect<v_2>(
    effectDrawable,
    startTimeBundle.d(),
    startTimeBundle.c(),
    startTotal,
    endTimeBundle.d(),
    endTimeBundle.c(),
    endTotal
) {

    /**
     * Read from the drawable on each access, not stored.
     */
    val speed: Float
        get() = drawable.a()

    override fun toString(): String {
        return "SpeedTimedEffect{" + super.toString()
    }
}
