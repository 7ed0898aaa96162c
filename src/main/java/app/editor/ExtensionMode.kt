package app.editor

/**
 * Visible only within this module; modes are extended or none.
 */
internal enum class ExtensionMode {
    EXTENDED,
    NONE
}
