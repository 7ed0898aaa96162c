/*
 * Supplies PictureInPictureDrawDataFactory as a new EglRendererFactory each time it runs; neither
 * the scope nor the parameters are read.
 */
package app.di3

import app.audio.EglRendererFactory
import app.pip.PictureInPictureDrawDataFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [PictureInPictureDrawDataFactory].
 */
internal object DefaultServiceDefinition : (Scope, ParametersHolder) -> PictureInPictureDrawDataFactory {
    override fun invoke(scope: Scope, params: ParametersHolder): PictureInPictureDrawDataFactory {
        return EglRendererFactory()
    }
}
