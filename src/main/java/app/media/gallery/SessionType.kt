/*
 * Names the three kinds of session: editor, camera and trimmer.
 */
package app.media.gallery

enum class SessionType {
    EDITOR,
    CAMERA,
    TRIMMER
}
