/*
 * Supplies a fixed set of blur timeline actions: add a circle, add a square, and delete, in that
 * order.
 */
package blur.actions

import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEffectTimelineEditorAction

class DefaultBlurActionProvider : BlurActionProvider {
    override fun provide(): List<BlurEffectTimelineEditorAction> = listOf(
        BlurEffectTimelineEditorAction.AddCircle(),
        BlurEffectTimelineEditorAction.AddSquare(),
        BlurEffectTimelineEditorAction.Delete()
    )
}
