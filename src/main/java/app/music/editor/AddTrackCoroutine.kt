/*
 * Adds an audio track to the music timeline as a new effect at the current playback position. The
 * track's duration feeds computeTimelineIndex and computeTimelineStart, and either can end the
 * call with nothing added. The effect is selected and added on the default dispatcher without
 * waveform data. A copy with its waveform attached then goes to updateEffect, so the add must come
 * before that update.
 */
package app.music.editor

import android.os.ParcelUuid
import app.render.AppDispatchers
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effects.music.withSpeedEffects
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * コルーチン: 音楽トラックを新エフェクトとして追加。
 * 既存エフェクト・空き検索・長さ計算・Waveform 更新を順次実行。
 */
internal suspend fun MusicEditorViewModel.addTrackCoroutine(
    trackData: TrackData
) {
    // A null position falls back to 0 ms.
    val startPosMs = (getCurrentPosition().f() ?: 0).toLong()

    val durationMs = getMusicDataExtractor().getDuration(trackData.localUri)

    // 空きスロットを取得
    val index = computeTimelineIndex(
        getMusicEffects(),
        startPosMs,
        config.getMinTrackDurationMs()
    ) ?: return

    val existingEffect =
        getMusicEffects().find { it.uuid.uuid == trackData.id }

    // If an effect with this track's id already exists, a fresh random UUID keeps the new effect
    // distinct from it, so the same source can be added more than once; otherwise the track id is
    // reused.
    val effectId = if (existingEffect != null) UUID.randomUUID() else trackData.id

    val clipStart = computeTimelineStart(index, startPosMs, durationMs)
    // A value below the configured minimum track duration means the track is not placed.
    if (clipStart < config.getMinTrackDurationMs()) {
        return
    }

    // Editorで同じ音源を複数回追加に対応するため
    val effectUuid = ParcelUuid(effectId)

    val newEffect = EditorMusicEffect(
        effectUuid,
        trackData.localUri,
        clipStart,
        0L,
        startPosMs,
        1f,
        index,
        trackData.localUri,
        clipStart,
        null,
        FadeEffect.EMPTY,
        trackData.title,
        durationMs,
        null,
        MusicEffectType.TRACK,
        trackData.artist
    ).withSpeedEffects(
        getEffectRepository().getState().getSpeedEffects()
    ).also {
        // 既存のエフェクトがあればそれを、なければ新エフェクトを選択状態にする。
        setSelectedEffect(existingEffect ?: it)
    }

    // Add effect
    withContext(AppDispatchers.get().defaultDispatcher) {
        callAddEffect(newEffect)
    }

    // Add waveform data
    val newEffectWithWaveform = newEffect.attachWaveDataFor()

    // Add waveform data to effect
    withContext(AppDispatchers.get().defaultDispatcher) {
        updateEffect(newEffectWithWaveform)
    }
}
