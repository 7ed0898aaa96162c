/*
 * Lists the editor screens and maps a stored name back to one, falling back to CAMERA.
 */
package app.editor

/**
 * Available editor screens.
 */
enum class EditorScreen {
    CAMERA,
    TRIMMER,
    GALLERY,
    DRAFTS,
    EDITOR;

    companion object {
        /**
         * Matches exact constant names only; null or unknown text yields the default.
         */
        fun fromString(value: String?): EditorScreen =
            values().find { it.toString() == value } ?: defaultScreen()

        fun defaultScreen(): EditorScreen = defaultEditorScreen

        private val defaultEditorScreen: EditorScreen = CAMERA
    }
}
