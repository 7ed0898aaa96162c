/*
 * Koin definition exposing the Vibrating interface through a VibratorHelper built on the Android
 * context registered with Koin; parameters are ignored.
 */
package app.di2

import app.media2.Vibrating
import app.media2.VibratorHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextHolderDefinition : Function2<Scope, ParametersHolder, Vibrating> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Vibrating = VibratorHelper(scope.androidContext())
}
