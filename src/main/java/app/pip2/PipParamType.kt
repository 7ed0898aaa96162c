/*
 * The two kinds of source a pip parameter can draw: camera or extra.
 */
package app.pip2

enum class PipParamType {
    CAMERA,
    EXTRA
}
