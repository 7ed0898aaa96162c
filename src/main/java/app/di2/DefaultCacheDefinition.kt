/*
 * Koin definition binding the EffectsStore interface to a newly constructed EffectsStoreImpl;
 * neither scope nor parameters are used.
 */
package app.di2

import app.editor.EffectsStore
import app.editor.EffectsStoreImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultCacheDefinition : Function2<Scope, ParametersHolder, EffectsStore> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): EffectsStore = EffectsStoreImpl()
}
