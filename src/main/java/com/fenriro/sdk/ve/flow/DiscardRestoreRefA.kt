/*
 * Forwards each invocation to the held activity's discardRestoreAction.
 */
package com.fenriro.sdk.ve.flow

internal class DiscardRestoreRefA(private val activity: VideoCreationActivity) : () -> Unit {
    override fun invoke() {
        activity.discardRestoreAction()
    }
}
