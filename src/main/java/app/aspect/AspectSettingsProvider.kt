/*
 * Supplies aspect settings: the full list, or that same kind of list bundled with a default
 * setting.
 */
package app.aspect

import com.fenriro.sdk.veui.data.aspect.AspectSettings

interface AspectSettingsProvider {
    fun provide(): AspectsData
    val allAspects: List<AspectSettings>

    data class AspectsData(
        val allAspects: List<AspectSettings>,
        val default: AspectSettings
    )
}
