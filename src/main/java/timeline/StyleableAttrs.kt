/*
 * Holds the styleable arrays of the voice recording controller and the voice recording button,
 * each followed by its attribute indices; an index is valid only on a TypedArray obtained with its
 * own array.
 */
package timeline

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object StyleableAttrs {
    @JvmField val voiceRecordingControllerView: IntArray = R.styleable.voiceRecordingControllerView
    /**
     * The single index of voiceRecordingControllerView, stored without the array's prefix.
     */
    const val voiceRecordingControllerViewSpreadMode = R.styleable.voiceRecordingControllerView_voiceRecordingControllerViewSpreadMode
    @JvmField val VoiceRecordingButton_Styleable: IntArray = R.styleable.VoiceRecordingButton_Styleable
    /**
     * There are six indices of VoiceRecordingButton_Styleable: icon and background for idle, icon
     * and background for recording, then width and height.
     */
    const val VoiceRecordingButton_Styleable_idleIcon = R.styleable.VoiceRecordingButton_Styleable_idleIcon
    const val VoiceRecordingButton_Styleable_idleBackground = R.styleable.VoiceRecordingButton_Styleable_idleBackground
    const val VoiceRecordingButton_Styleable_recordingIcon = R.styleable.VoiceRecordingButton_Styleable_recordingIcon
    const val VoiceRecordingButton_Styleable_recordingBackground = R.styleable.VoiceRecordingButton_Styleable_recordingBackground
    const val VoiceRecordingButton_Styleable_layout_width = R.styleable.VoiceRecordingButton_Styleable_layout_width
    const val VoiceRecordingButton_Styleable_layout_height = R.styleable.VoiceRecordingButton_Styleable_layout_height
}
