package app.editor

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import java.io.File

/**
 * Data class for voice record.
 */
data class VoiceRecord(
    val id: ParcelUuid,
    val startPositionMs: Long,
    val stopPositionMs: Long,
    val voiceRecordingFilepath: String
) {

    /**
     * The recording as a voice effect named [name], at [startMs] of the video for [durationMs].
     */
    fun toMusicEffect(name: String, startMs: Long, durationMs: Long): EditorMusicEffect {
        val uri = Uri.fromFile(File(voiceRecordingFilepath))
        return EditorMusicEffect(
            id, uri, durationMs, 0L, startMs, 1f, 0, uri, durationMs, null,
            FadeEffect.EMPTY, name, durationMs, null, MusicEffectType.VOICE
        )
    }
}
