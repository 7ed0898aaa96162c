/*
 * Binds a timer entry and navigator to a titled timer button.
 */
package camera

import com.fenriro.sdk.core.ui.widget.TitledImageView

interface TimerButtonBinder {

    fun bind(onFinic: Navigator, timerEntry: TimerEntry, timerBtn: TitledImageView)
}
