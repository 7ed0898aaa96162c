/*
 * Pairs each RecordSpeed with the string resource for its label; fromSpeed maps a speed back to
 * its option.
 */
package camera.viewmodel

import androidx.annotation.StringRes
import app.ui.RecordSpeed
import camera.res.Strings

enum class PlaybackSpeedOption(
    val speed: RecordSpeed,
    @StringRes val textRes: Int,
) {
    X05(RecordSpeed.X05, Strings.speedX05),
    X1(RecordSpeed.X1, Strings.speedX1),
    X2(RecordSpeed.X2, Strings.speedX2),
    X3(RecordSpeed.X3, Strings.speedX3);

    companion object {
        val default: PlaybackSpeedOption = X1

        // Falls back to the default option when no option matches the speed
        fun fromSpeed(speed: RecordSpeed): PlaybackSpeedOption {
            // A linear scan over the four options; the first option whose speed matches is
            // returned.
            for (option in values()) {
                if (option.speed == speed) {
                    return option
                }
            }
            return default
        }
    }
}
