package timelineui

import aspect.AspectInfo

/**
 * Why the blur editor can't add an effect at the playhead.
 */
sealed class AspectRatio : AspectInfo {
    /** Less than the minimum effect duration is left after the playhead. */
    object DurationTooShort : AspectRatio()
}
