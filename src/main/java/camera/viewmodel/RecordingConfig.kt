/*
 * Immutable set of camera screen control states, one per control. Boolean fields are on/off flags.
 * Each Int field holds a View visibility constant. Every default is false or View.GONE.
 */
package camera.viewmodel

import android.view.View

class RecordingConfig(
    val recordBtnState: Boolean = false,
    val speedState: Boolean = false,
    val musicState: Boolean = false,
    val microphoneState: Boolean = false,
    val pipState: Boolean = false,
    val recordingModeState: Int = View.GONE,
    val debugInfoState: Boolean = false,
    val timerState: Boolean = false,
    val cameraSwitchState: Boolean = false,
    val flashlightState: Boolean = false,
    val timelineRecorderState: Int = View.GONE,
    val beautyState: Boolean = false,
    val masksState: Boolean = false,
    val colorsState: Boolean = false,
    val deleteLastState: Boolean = false,
    val galleryState: Boolean = false,
    val nextState: Boolean = false,
    val closeState: Int = View.GONE,
    private val remainingTimeState: Boolean = false
)
