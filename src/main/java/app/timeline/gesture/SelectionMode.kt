/*
 * Enumerates two selection modes: single and multiple.
 */
package app.timeline.gesture

enum class SelectionMode {
    SINGLE,
    MULTI
}
