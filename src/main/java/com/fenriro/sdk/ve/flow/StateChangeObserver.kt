/*
 * Property delegate that reacts to each new ProcessState by updating the activity's blur view and
 * loading dialog. Idle hides the blur view and dismisses the dialog. Import and export states open
 * their own dialog at progress 0 and otherwise push the progress into the existing dialog. Any
 * other state changes nothing.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.ve.flow.VideoCreationActivity.ProcessState
import app.extensions.visibility as animateVisibility
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import videocreation.R

/**
 * Functional analog for [kotlin.properties.Delegates.observable] of [ProcessState]
 */
class StateChangeObserver(
    initial: ProcessState,
    private val activity: VideoCreationActivity
) : ObservableProperty<ProcessState>(initial)
{
    /**
     * The standard library calls this after every assignment, even when the new value equals the
     * old one, so assigning a zero-progress state twice opens the dialog twice.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ProcessState,
        newValue: ProcessState
    ) {
        if (newValue is ProcessState.Idle) {
            activity.findViewById<BlurView>(R.id.videoCreationBlurView).animateVisibility(false)
            activity.viewModel.loadingDialogProvider.dismiss(activity.supportFragmentManager)
        }
        else if (newValue is ProcessState.ImportVideo) {
            if (newValue.progress == 0) {
                activity.showImportDialogAction()
            }
            else {
                activity.viewModel.loadingDialogProvider.setProgress(newValue.progress)
            }
        }
        else if (newValue is ProcessState.ExportVideo) {
            if (newValue.progress == 0) {
                activity.showExportDialogAction()
            }
            else {
                activity.viewModel.loadingDialogProvider.setProgress(newValue.progress)
            }
        }
    }
}
