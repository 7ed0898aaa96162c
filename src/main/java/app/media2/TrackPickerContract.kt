/*
 * Launches a track picker with the caller's Intent unchanged and reads the picked TrackData back
 * from the RESULT_EXTRA_TRACK_DATA extra. createArgs stores a filter type, the last provided track
 * and a minimum duration in a Bundle, and parseParams rebuilds Params from it with fallbacks.
 */
package app.media2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import app.media.gallery.EffectFilter
import com.fenriro.sdk.core.data.TrackData

class TrackPickerContract : ActivityResultContract<Intent, TrackData?>() {
    override fun createIntent(context: Context, input: Intent): Intent = input
    /**
     * resultCode is ignored; without a result the caller gets null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): TrackData? =
        intent?.getParcelableExtra(RESULT_EXTRA_TRACK_DATA)


    internal data class Params(
        val type: EffectFilter,
        val lastProvidedTrackData: TrackData?,
        val minDuration: Long
    )

    companion object {
        // parseResult reads the picked track from this key, so the picker has to store its
        // TrackData under the same name.
        const val RESULT_EXTRA_TRACK_DATA = "EXTRA_TRACK_DATA"

        fun createArgs(
            type: EffectFilter,
            lastProvidedTrackData: TrackData?,
            minDuration: Long
        ): Bundle =
            bundleOf(
                "EXTRA_TRACK_TYPE" to type,
                "EXTRA_LAST_PROVIDED_TRACK" to lastProvidedTrackData,
                "EXTRA_MIN_TRACK_DURATION_MS" to minDuration
            )

        // Fallbacks: a missing or non-EffectFilter type becomes EffectFilter.TRACK, a missing last
        // track stays null, and a missing minimum duration becomes 0 ms.
        internal fun parseParams(bundle: Bundle): Params {
            val type = bundle.getSerializable("EXTRA_TRACK_TYPE") as? EffectFilter
                ?: EffectFilter.TRACK

            val lastProvidedTrackData = bundle.getParcelable<TrackData>(
                "EXTRA_LAST_PROVIDED_TRACK"
            )

            val minDuration = bundle.getLong("EXTRA_MIN_TRACK_DURATION_MS", 0)
            return Params(type, lastProvidedTrackData, minDuration)
        }
    }
}
