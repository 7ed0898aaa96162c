package app.timeline

import aspect.AspectInfo

/**
 * Why the object (sticker/text) editor can't add an effect at the playhead.
 */
sealed class AspectSettingsState : AspectInfo {
    /** Less than the minimum effect duration is left after the playhead. */
    object Empty : AspectSettingsState()
}
