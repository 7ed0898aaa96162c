/*
 * Koin definition building a BlurFilter backed by RenderScript: each invocation creates a fresh
 * RenderScript context from the Android context registered with Koin and hands it to
 * RenderScriptBlurFilter.
 */
package app.di2

import android.renderscript.RenderScript
import app.blur.BlurFilter
import app.blur.RenderScriptBlurFilter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RenderScriptDefinition : Function2<Scope, ParametersHolder, BlurFilter> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): BlurFilter = RenderScriptBlurFilter(
        RenderScript.create(scope.androidContext())
    )
}
