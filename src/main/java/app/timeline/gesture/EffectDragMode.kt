/*
 * Adds an effectDragMode property to any View, kept in the view's tag under
 * EditorIds.effectDragMode. Reading it yields null when the tag is unset or holds another type.
 */
package app.timeline.gesture

import android.view.View
import app.resources.EditorIds
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView

internal var View.effectDragMode: TimelineEffectsContainerView.EffectDragMode?
    get() = getTag(EditorIds.effectDragMode) as? TimelineEffectsContainerView.EffectDragMode
    set(value) = setTag(EditorIds.effectDragMode, value)
