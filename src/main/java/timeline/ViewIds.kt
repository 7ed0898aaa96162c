/*
 * Gathers the app's view ids as compile-time constants in one object, so timeline code can use
 * ViewIds instead of importing app.R. Each member is a const val, so Kotlin inlines its value
 * wherever it is used. This only compiles while each R.id field is itself a compile-time constant.
 * Renaming or removing an id in the resources breaks this object at build time.
 */
package timeline

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object ViewIds {
    /**
     * Each constant only mirrors its R.id field; nothing here checks that any given layout holds a
     * view with that id.
     */
    const val equalizerItemEffect = R.id.equalizerItemEffect
    const val equalizerItemThrobber = R.id.equalizerItemThrobber
    const val design_bottom_sheet = R.id.design_bottom_sheet // the sheet view of material's BottomSheetDialog
    const val editVolumeSeekBar = R.id.editVolumeSeekBar
    const val editVolumeText = R.id.editVolumeText
    const val groupOfFades = R.id.groupOfFades
    const val editTrackDoneBtn = R.id.editTrackDoneBtn
    const val trimmerContainer = R.id.trimmerContainer
    const val playbackPositionText = R.id.playbackPositionText
    const val trackDurationText = R.id.trackDurationText
    const val fadeInValueText = R.id.fadeInValueText
    const val fadeOutValueText = R.id.fadeOutValueText
    const val volumeSeekBar = R.id.volumeSeekBar
    const val volumePercentText = R.id.volumePercentText
    const val fadeInSeekBar = R.id.fadeInSeekBar
    const val fadeOutSeekBar = R.id.fadeOutSeekBar
    const val trackTitleText = R.id.trackTitleText
    const val audioTrimmerPositionTextView = R.id.audioTrimmerPositionTextView
    const val mediaTrimmerView = R.id.mediaTrimmerView
    const val soundWaveView = R.id.soundWaveView
    const val voiceRecordingControllerCloseButton = R.id.voiceRecordingControllerCloseButton
    const val voiceRecordingControllerDoneButton = R.id.voiceRecordingControllerDoneButton
    const val voiceRecordingControllerResetButton = R.id.voiceRecordingControllerResetButton
    const val voiceRecordingIcon = R.id.voiceRecordingIcon
}
