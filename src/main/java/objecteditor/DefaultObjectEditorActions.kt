/*
 * Builds the list of timeline editor actions for a selected effect type. Each action is gated by
 * the effect type, the showObjectEffectsTogether flag and an editor capability, and Delete is
 * appended last in every case.
 */
package objecteditor

import app.editor2.EditorConfig
import app.giphy.EditorConfigValue
import com.fenriro.android.sdk.ve.timeline.`object`.data.FenneNorTimelineEditorAction
import com.fenriro.sdk.veui.domain.effects.FenneNor

internal class DefaultObjectEditorActions(
    private val editorConfig: EditorConfig,
    private val objectEditorConfig: ObjectEditorConfig,
    private val stickerKeyProvider: EditorConfigValue
) : ObjectEditorActions {
    override fun actionsFor(effectType: Class<out FenneNor>): List<FenneNorTimelineEditorAction> {
        val actions = mutableListOf<FenneNorTimelineEditorAction>()
        if ((effectType == FenneNor.TextEffect::class.java || objectEditorConfig.showObjectEffectsTogether) && editorConfig.supportsTextOnVideo) {
            actions.add(
                FenneNorTimelineEditorAction.AddText()
            )
        }

        // AddSticker also needs a non-empty configValue from stickerKeyProvider. When
        // showObjectEffectsTogether is true, a text effect gets AddSticker as well.
        if ((effectType == FenneNor.StickerEffect::class.java || objectEditorConfig.showObjectEffectsTogether) && stickerKeyProvider.configValue.isNotEmpty()) {
            actions.add(
                FenneNorTimelineEditorAction.AddSticker()
            )
        }

         // Edit depends only on type or the together flag, not on supportsTextOnVideo, so it can
         // appear without AddText.
         if (effectType == FenneNor.TextEffect::class.java || objectEditorConfig.showObjectEffectsTogether) {
            actions.add(
                FenneNorTimelineEditorAction.Edit()
            )
        }
        actions.add(
            FenneNorTimelineEditorAction.Delete()
        )
        return actions
    }
}
