/*
 * Returns a MusicEditorConfig built with its default constructor; neither the Koin scope nor the
 * parameters are read.
 */
package app.di3

import app.music.editor2.MusicEditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultConfigDefinition : Function2<Scope, ParametersHolder, MusicEditorConfig> {
    override fun invoke(p1: Scope, p2: ParametersHolder): MusicEditorConfig {
        return MusicEditorConfig()
    }

}
