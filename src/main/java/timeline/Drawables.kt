package timeline

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object Drawables {
    const val defaultVoiceRecording = R.drawable.default_voice_recording
    const val defaultVoiceRecordingActive = R.drawable.default_voice_recording_active
}
