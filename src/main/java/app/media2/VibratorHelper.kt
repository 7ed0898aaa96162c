/*
 * Vibrates once for a given duration through the system vibrator, doing nothing on devices without
 * one.
 */
package app.media2

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

@Suppress("DEPRECATION")
class VibratorHelper(context: Context) : Vibrating {

    private val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    override fun vibrate(durationMillis: Long) {
        if (vibrator.hasVibrator().not()) return

        // Android Q and later use a default-amplitude one-shot effect; older releases use the
        // deprecated duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    durationMillis,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(durationMillis)
        }
    }
}
