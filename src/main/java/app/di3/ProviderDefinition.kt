/*
 * Returns a new MusicEditorNavigator without drawing anything from the scope or parameters.
 */
package app.di3

import app.music.MusicEditorNavigator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val ProviderDefinition = { scope: Scope, it: ParametersHolder ->
    MusicEditorNavigator()
}
