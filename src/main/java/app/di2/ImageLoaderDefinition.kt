/*
 * Koin definition exposing SessionSerializer through an EditorSessionBridge whose single
 * constructor dependency is resolved from the scope by its declared type.
 */
package app.di2

import app.editor2.EditorSessionBridge
import app.media.gallery.SessionSerializer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageLoaderDefinition : Function2<Scope, ParametersHolder, SessionSerializer> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): SessionSerializer = EditorSessionBridge(scope.get())
}
