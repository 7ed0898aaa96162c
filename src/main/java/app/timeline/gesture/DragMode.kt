/*
 * Names three drag states: effect drag, video drag and scale.
 */
package app.timeline.gesture

enum class DragMode {
    EFFECT_DRAG,
    VIDEO_DRAG,
    SCALE
}
