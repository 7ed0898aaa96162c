/*
 * Holds a transition between two ranges, given by their IDs, with its availability flag and effect
 * provider.
 */
package transition

import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

data class TransitionData(
    val leftRangeId: ParcelUuid,
    val rightRangeId: ParcelUuid,
    val isAvailable: Boolean,
    val effectProvider: TransitionEffectProvider<EffectInfo2>
)
