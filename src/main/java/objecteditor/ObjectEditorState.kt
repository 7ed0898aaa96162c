/*
 * Sealed object editor state whose single subtype, Empty, carries no data.
 */
package objecteditor

sealed class ObjectEditorState {
    object Empty : ObjectEditorState()
}
