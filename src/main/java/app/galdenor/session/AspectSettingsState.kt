/*
 * Holds observable aspect settings, aspect names and an enabled flag; names start empty and the
 * flag starts false.
 */
package app.galdenor.session

import com.fenriro.sdk.veui.data.aspect.AspectSettings
import kotlinx.coroutines.flow.MutableStateFlow

class AspectSettingsState(initialAspectSettings: AspectSettings) {

    val aspectSettingsFlow = MutableStateFlow(initialAspectSettings)
    val aspectNamesFlow = MutableStateFlow(listOf<String>())
    val enabledFlow = MutableStateFlow(false)
}
