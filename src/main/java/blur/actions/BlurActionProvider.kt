/*
 * Contract for supplying the list of blur timeline editor actions.
 */
package blur.actions

import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEffectTimelineEditorAction

interface BlurActionProvider {
    fun provide(): List<BlurEffectTimelineEditorAction>
}
