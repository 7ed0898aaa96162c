package com.fenriro.sdk.veui.ui.widget

import app.editor.ViewerRole
import app.interactions.OnFlagChangedListener
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

/**
 * What the interaction editor needs from an interaction view (poll, quiz, question, interest).
 *
 * The quiz and interest views name their editor steps `reset`/`updateFocus` and
 * `showKeyboard`/`hideKeyboard`; [resetEditors] and [unlockEditors] run those by default.
 */
interface InteractionOnVideoCallback {

    var userRole: ViewerRole

    var params: InteractionParams

    fun validate(doIfValid: () -> Unit, doIfInvalid: (String) -> Unit)

    /** Leaves the fields for drawing: no cursor, no hint. */
    fun resetEditors() {
        reset()
        showKeyboard()
    }

    /** Makes the fields editable again. */
    fun unlockEditors() {
        updateFocus()
        hideKeyboard()
    }

    fun reset() {}

    fun updateFocus() {}

    fun showKeyboard() {}

    fun hideKeyboard() {}

    fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {}

    fun setOnInteractionReadyListener(listener: OnFlagChangedListener)
}
