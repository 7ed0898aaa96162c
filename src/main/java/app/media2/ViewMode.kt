/*
 * Enumerates four view modes as plain constants.
 */
package app.media2

enum class ViewMode {
    CAMERA,
    GALLERY,
    SLIDESHOW,
    PIP
}
