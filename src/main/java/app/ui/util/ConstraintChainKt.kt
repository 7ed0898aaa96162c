/*
 * Rebuilds a horizontal chain over the given view ids, from startId's left edge to endId's right
 * edge, with the chain style taken from SpreadMode. It clones the layout's current constraints,
 * adds the chain with no weights and applies the result back, so other constraints are kept.
 */
package app.ui.util

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.effects.SpreadMode

fun ConstraintLayout.applyChainStyle(
    chainType: SpreadMode,
    startId: Int,
    endId: Int,
    ids: IntArray
) {
    val constraintMode = when (chainType) {
        SpreadMode.SPREAD -> ConstraintSet.CHAIN_SPREAD
        SpreadMode.SPREAD_INSIDE -> ConstraintSet.CHAIN_SPREAD_INSIDE
        SpreadMode.PACKED -> ConstraintSet.CHAIN_PACKED
    }

    val constraintSet = ConstraintSet().apply { clone(this@applyChainStyle) }
    constraintSet.createHorizontalChain(
        startId,
        ConstraintSet.LEFT,
        endId,
        ConstraintSet.RIGHT,
        ids,
        null,
        constraintMode
    )
    constraintSet.applyTo(this@applyChainStyle)
}
