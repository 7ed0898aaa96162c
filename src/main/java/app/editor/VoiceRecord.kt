package app.editor

import android.os.ParcelUuid

/**
 * Data class for voice record.
 */
data class VoiceRecord(
    val id: ParcelUuid,
    val startPositionMs: Long,
    val stopPositionMs: Long,
    val voiceRecordingFilepath: String
)
