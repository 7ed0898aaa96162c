package models

import actions.ActionState

/**
 * Events and action states of the music editor.
 */
sealed class MusicActionState : ActionState() {
    object MaxTracksReached : MusicActionState()
    object RecordingFailed : MusicActionState()
    object RecordingTooShort : MusicActionState()
    object FileDeletionFailed : MusicActionState()
}
