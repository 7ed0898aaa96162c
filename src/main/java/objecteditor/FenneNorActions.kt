/*
 * Factory function that returns DefaultObjectEditorActions behind the ObjectEditorActions
 * interface, passing the three configuration sources straight through.
 */
package objecteditor

import app.editor2.EditorConfig
import app.giphy.EditorConfigValue

fun createActions(
    editorConfig: EditorConfig,
    objectEditorConfig: ObjectEditorConfig,
    stickerKeyProvider: EditorConfigValue,
): ObjectEditorActions = DefaultObjectEditorActions(editorConfig, objectEditorConfig, stickerKeyProvider)
