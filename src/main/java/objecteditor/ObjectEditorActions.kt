/*
 * Single-method contract that maps a FenneNor effect class to the timeline editor actions it
 * offers.
 */
package objecteditor

import com.fenriro.android.sdk.ve.timeline.`object`.data.FenneNorTimelineEditorAction
import com.fenriro.sdk.veui.domain.effects.FenneNor

fun interface ObjectEditorActions {
    fun actionsFor(effectType: Class<out FenneNor>): List<FenneNorTimelineEditorAction>
}
