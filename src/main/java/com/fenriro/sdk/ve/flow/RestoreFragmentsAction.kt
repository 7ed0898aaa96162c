/*
 * Rebuilds the activity's screens from a saved stack of fragments. Each camera, trimmer or editor
 * fragment is popped and placed into the activity's fragment container under its own tag, and any
 * other fragment type is dropped. Afterwards the activity may be told to show its content, and
 * pending transactions are flushed.
 */
package com.fenriro.sdk.ve.flow

import camera.viewmodel.CameraFragment
import editor.EditorFragment
import app.extensions.replaceFragment
import app.editor.EditorScreen
import screen.isDrafts
import app.transitions.VideoTrimmerFragment
import app.ui.BaseFragment
import videocreation.R
import java.util.Stack

/**
 * Restore fragments action
 */
internal class RestoreFragmentsAction(
    private val stack: Stack<BaseFragment>,
    private val editorScreen: EditorScreen,
    private val activity: VideoCreationActivity
) : () -> Unit {
    override fun invoke() {
        restoreFragments()
    }

    /**
     * Restore fragments from the stack
     */
    fun restoreFragments() {
        var showContentFlag = false
        // The saved-session check runs only when there is something to restore and the editor
        // screen reports isDrafts; an empty stack skips it.
        if (stack.isNotEmpty() && editorScreen.isDrafts) {
            activity.checkSavedSessionAction()
        }
        // This loop consumes the stack, so a second invoke restores nothing. Pop order is last
        // pushed first: if camera then editor were pushed, the editor is replaced first and the
        // camera last.
        while (stack.isNotEmpty()) {
            val item = stack.pop()
            when (item) {
                is CameraFragment -> {
                    activity.supportFragmentManager
                        .replaceFragment(
                            item,
                            "CameraFragment",
                            R.id.fragmentContainer,
                            isAddToBackStack = true
                        )
                }
                is VideoTrimmerFragment -> {
                    // Only trimmer and editor fragments set the flag; a stack holding only camera
                    // fragments never triggers showContentAction.
                    showContentFlag = true
                    activity.supportFragmentManager
                        .replaceFragment(
                            item,
                            "VideoTrimmerFragment",
                            R.id.fragmentContainer,
                            isAddToBackStack = true
                        )
                }
                is EditorFragment -> {
                    showContentFlag = true
                    activity.supportFragmentManager
                        .replaceFragment(
                            item,
                            "EditorFragment",
                            R.id.fragmentContainer,
                            isAddToBackStack = true
                        )
                }
                else -> {}
            }
        }

        if (showContentFlag) {
            activity.showContentAction()
        }

        // Runs the queued fragment transactions right away, so the restored fragments are in place
        // when this method returns.
        activity.supportFragmentManager.executePendingTransactions()
    }
}
