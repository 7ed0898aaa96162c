/*
 * Two-state mode: either extended or none.
 */
package app.editor

enum class ExtensionMode {
    EXTENDED,
    NONE
}
