/*
 * Builds the object editor's ObjectEditorActions by taking three configuration objects from the
 * Koin scope and passing them to createActions, whose result is returned unchanged.
 */
package app.di3

import app.giphy.EditorConfigValue
import app.editor2.EditorConfig
import objecteditor.ObjectEditorActions
import objecteditor.ObjectEditorConfig
import objecteditor.createActions
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Object Actions Provider.
 *
 * Builds the actions via createActions() and returns them as ObjectEditorActions.
 */
internal object CompositeServiceFactoryDefinition : (Scope, ParametersHolder) -> ObjectEditorActions {
    override fun invoke(scope: Scope, params: ParametersHolder): ObjectEditorActions {
        // Each scope.get throws if its type has no definition reachable from this scope;
        // EditorConfigValue is handed over under the stickerKeyProvider name.
        return createActions(
            editorConfig = scope.get<EditorConfig>(),
            objectEditorConfig = scope.get<ObjectEditorConfig>(),
            stickerKeyProvider = scope.get<EditorConfigValue>()
        )
    }
}
