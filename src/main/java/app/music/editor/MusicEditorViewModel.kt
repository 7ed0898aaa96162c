package app.music.editor

import android.net.Uri
import android.os.ParcelUuid
import app.editor.VoiceRecord
import app.music.state.MusicEditorError
import app.render.AppDispatchers
import app.ui.Event
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.ve.media.b0_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effects.util.TimelineUtils
import kotlinx.coroutines.withContext
import java.util.UUID

class MusicEditorViewModel {

    private fun setMusicEffects(musicEffects: List<EditorMusicEffect>) {
        launchCoroutine {
            // Only effects without wave data are processed; effects that already carry waves are
            // left untouched.
            musicEffects.filter { effect ->
                effect.waveData == null
            }.forEach { effect ->
                val effectWithWave = attachWaveDataFor(effect)
                // Wave data is attached before switching to the main dispatcher, and each effect
                // is updated there as soon as its own wave is ready.
                withContext(AppDispatchers.instance.mainDispatcher) {
                    updateEffect(effectWithWave)
                }
            }
        }
    }

    private fun startVoiceRecordingInternal() {
        launchCoroutine {
            // Recording is capped at the time left after startPosition, e.g. 30000 - 12000 = 18000
            // ms; hitting the cap stops recording through the callback.
            val maxVoiceDurationMs = durationMs - startPosition
            voiceRecorder.startRecording(maxVoiceDurationMs) {
                stopVoiceRecording()
            }
        }
    }

    private fun stopVoiceRecordingInternal() {
        launchCoroutine {
            voiceRecorder.stopRecording()
            applyMuteStateFor(mute = false)

            // An unknown player position counts as 0.
            val stopPosition = playerPositionMsData.value ?: 0
            lastPositionMs = stopPosition.toLong()

            val modal = effectRepository.getTimelineModel().getVideoRanges()
            val startTime = TimelineUtils.getTimelineDurationMs(
                modal,
                startPositionMs = startPosition
            )
            // endTime is a length, not a position: the timeline duration up to the stop point
            // minus the duration up to the start, e.g. 9000 - 4000 = 5000 ms.
            val endTime = TimelineUtils.getTimelineDurationMs(
                modal,
                startPositionMs = lastPositionMs
            ) - startTime

            // A recording shorter than the configured minimum raises VoiceTooShort and adds no
            // music effect.
            if (endTime < config.minVoiceDurationMs()) {
                errorsLive.n(Event(MusicEditorError.VoiceTooShort))
                confirmPendingRecording()
            } else {
                val file = voiceRecorder.getRecordFile()
                val id = ParcelUuid(UUID.randomUUID())
                pendingRecording = VoiceRecord(id, startPosition, lastPositionMs, file.absolutePath)

                b0_2.b(
                    file,
                    voiceRecorder.getSampleRate(),
                    voiceRecorder.getChannelCount(),
                    voiceRecorder.getBitsPerSample()
                )

                pendingRecording?.let { record ->
                    val voiceUri = Uri.fromFile(file)
                    // The recorded length endTime fills all three duration arguments.
                    effectRepository.addMusicEffect(
                        EditorMusicEffect(
                            record.id,
                            voiceUri,
                            endTime,
                            0L,
                            record.startPositionMs,
                            1f,
                            0,
                            voiceUri,
                            endTime,
                            null,
                            FadeEffect.EMPTY,
                            "",
                            endTime,
                            null,
                            MusicEffectType.VOICE
                        )
                    )
                }
            }
        }
    }
}
