package fennenor

import androidx.fragment.app.Fragment
import app.editor2.EffectEditorLauncher
import app.effects.EffectActions
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.FenneNor
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import fennenor.editor.FenneNorEditorFragment

/**
 * Opens the object effect editor through the hosting activity, if it can show effect editors.
 */
class FenneNorEditorLauncher: EffectEditorLauncher {

    /**
     * Does nothing when the fragment was collected or its activity does not implement
     * EffectActions. Otherwise the editor is shown under the tag "FenneNorEditorFragment".
     */
    override fun launchEffectEditor(
        from: WeakReference<Fragment?>,
        effectType: KClass<out FenneNor>,
        effect: FenneNor?,
        videoRanges: VideoRangeList
    ) {
        (from.get()?.activity as? EffectActions)
            ?.showEffectPicker(
                FenneNorEditorFragment.create(
                    videoRanges, effect, effectType
                ),
                "FenneNorEditorFragment"
            )
    }

    /**
     * Always true, so this editor is never reported as unavailable.
     */
    override fun isAvailable(): Boolean {
        return true
    }
}
