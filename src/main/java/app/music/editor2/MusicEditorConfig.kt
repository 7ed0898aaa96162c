package app.music.editor2

/**
 * Custom configuration for the music editor.
 */
data class MusicEditorConfig(
    val minAudioDurationMs: Long = 100L,
    val minVoiceRecordingMs: Long = 100L,
    val musicTimelineCount: Int = 4,
    val maxTracks: Int = 10,
    val musicEditorVibrateActionDurationMs: Long = 2L,
    val voiceNameMask: String = "%02d",
    val voicePrefix: String = "vr-",
    val musicVoiceOutputDir: String = "voice_record"
)
