package app.facing

/**
 * The camera the screen uses.
 */
enum class CameraFacing { FRONT, BACK }
