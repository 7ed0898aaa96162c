/*
 * Adds a recorded voice clip from a file on disk to the music timeline as a VOICE effect. Unlike
 * the track path, the waveform is read up front and built into the effect. The only change to the
 * effect list is one callAddEffect on the default dispatcher.
 */
package app.music.editor

import android.net.Uri
import app.editor.VoiceRecord
import app.media2.AudioSamples
import app.render.AppDispatchers
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effects.music.withSpeedEffects
import kotlinx.coroutines.withContext
import java.io.File

/**
 * コルーチン: ボイスレコードをトラック追加。
 * VoiceRecord からエフェクト作成とタイムライン配置を実行。
 */
internal suspend fun MusicEditorViewModel.addVoiceRecordCoroutine(
    voiceRecord: VoiceRecord
) {
    val effectName = generateEffectNameFor("%02d", "vr-", "voice_record")

    val file = File(voiceRecord.voiceRecordingFilepath)
    // A missing recording file ends the call with no effect added.
    if (!file.exists()) {
        return
    }

    val uri = Uri.fromFile(file)
    val waveform : AudioSamples? = getMusicDataExtractor().getMetadata(uri, true)

    // A null result from getMetadata means there is no waveform, and nothing is added.
    if (waveform != null) {
        val durationMs = getMusicDataExtractor().getDuration(uri)
        val startMs = voiceRecord.startPositionMs
        val start = computeTimelineIndex(
            getMusicEffects(),
            startMs,
            config.getMinVoiceRecordDurationMs()
        ) ?: return

        val clipStart = computeTimelineStart(
            start,
            startMs,
            durationMs
        )
        // As with tracks, a value below the configured minimum voice-record duration rejects the
        // placement.
        if (clipStart < config.getMinVoiceRecordDurationMs()) {
            return
        }

        // The recording's own id becomes the effect id, and the waveform is attached here instead
        // of in a later update.
        val effect = EditorMusicEffect(
            voiceRecord.id,
            uri,
            clipStart,
            0L,
            startMs,
            1f,
            start,
            uri,
            clipStart,
            null,
            FadeEffect.EMPTY,
            effectName,
            durationMs,
            waveform,
            MusicEffectType.VOICE
        ).withSpeedEffects(
            getEffectRepository().getState().getSpeedEffects()
        )

        withContext(AppDispatchers.get().defaultDispatcher) {
            callAddEffect(effect)
        }
    }
}
