/*
 * Supplies a fixed list of five editor aspect settings, with the original aspect first, and
 * returns the whole list with that first entry as the default from provide().
 */
package app.editor2

import app.aspect.AspectSettingsProvider
import com.fenriro.sdk.veui.data.EditorAspectSettings
import com.fenriro.sdk.veui.data.aspect.AspectSettings

/**
 * Implementation of AspectSettingsProvider that provides available aspects for editor.
 */
class EditorAspectSettingsProvider : AspectSettingsProvider {

    /**
     * Order matters: the first entry becomes the default returned by provide().
     */
    private var aspectSettings: List<AspectSettings> = listOf(
        EditorAspectSettings.Original(),
        EditorAspectSettings._16_9,
        EditorAspectSettings._9_16,
        EditorAspectSettings._4_3,
        EditorAspectSettings._4_5
    )

    override val allAspects: List<AspectSettings> get() = aspectSettings

    override fun provide(): AspectSettingsProvider.AspectsData {
        // The list always holds five entries, so first() returns Original and never throws.
        return AspectSettingsProvider.AspectsData(allAspects, allAspects.first())
    }
}
