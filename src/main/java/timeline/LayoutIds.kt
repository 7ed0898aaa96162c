package timeline

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val equalizerItem = R.layout.equalizer_item
    const val edit_volume = R.layout.edit_volume
    const val edit_music_track = R.layout.edit_music_track
    const val mediaTrimmerContainer = R.layout.media_trimmer_container
    const val voiceRecordingController = R.layout.voice_recording_controller
    const val vet_view_recording_button = R.layout.vet_view_recording_button
}
