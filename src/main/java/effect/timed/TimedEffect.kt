package effect.timed

import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.ve.domain.TimeBundle

import java.util.UUID

open class TimedEffect<T : EffectInfo2> protected constructor(
    val drawable: T,
    startWindow: Int,
    startTime: Int,
    startTotal: Int,

    endWindow: Int,
    endTime: Int,
    endTotal: Int
) : TimedRange(startWindow, startTime, startTotal, endWindow, endTime, endTotal) {

    val drawableUuid: UUID
        get() = drawable.uuid

    /**
     * Takes the window and the time from the bundle, as isActiveAt reads a TimeBundle.
     */
    fun setEndBounds(endTimeBundle: TimeBundle, endTotal: Int) {
        endWindow = endTimeBundle.window
        endTime = endTimeBundle.time
        this.endTotal = endTotal
    }

    /**
     * Same mapping for the start, with no check against the current end.
     */
    fun setStartBounds(startTimeBundle: TimeBundle, startTotal: Int) {
        startWindow = startTimeBundle.window
        startTime = startTimeBundle.time
        this.startTotal = startTotal
    }

    override fun toString(): String {
        return "drawable = $drawable + ${super.toString()}"
    }
}
