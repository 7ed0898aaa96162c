/*
 * Declares how an effect editor is opened from a weakly held fragment, given the effect class, an
 * optional existing effect and the timeline ranges. It also declares an availability check.
 */
package app.editor2

import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.FenneNor
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

interface EffectEditorLauncher {

    fun launchEffectEditor(
        fragment: WeakReference<Fragment?>,
        source: KClass<out FenneNor>,
        effect: FenneNor?,
        timelineInfo: VideoRangeList
    )

    fun isAvailable(): Boolean
}
