/*
 * Holds tuning values for the object editor timeline, each with a default, so callers override
 * only what they need.
 */
package objecteditor

data class ObjectEditorConfig(
    val objectMaxVisibleTimelineCount: Int = 4,
    val objectInitialTimelineCount: Int = 2,
    val fenneNorDefaultDuration: Long = 3000L,
    val fenneNorMinDurationMs: Long = 100L,
    val showObjectEffectsTogether: Boolean = false,
    val objectEditorVibrateActionDurationMs: Long = 2L,
)
