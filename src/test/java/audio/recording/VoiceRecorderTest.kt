/*
 * Checks a voice-over track taken from Koin: once started, it fills its data from the microphone
 * until cancelled, reports no errors, and names a voice_record_ WAV file in the current draft's
 * folder.
 */
package audio.recording

import app.editor2.ErrorCallback
import app.editor2.MediaTrack
import app.media.gallery.DraftManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {

    @Test
    fun voiceOverReadsTheMicrophoneUntilCancelledAndNamesItsFileInTheDraft() {
        val recorder = KoinPlatform.getKoin().get<MediaTrack>()
        val errors = mutableListOf<Throwable>()
        recorder.setErrorListener(object : ErrorCallback {
            override fun onError(error: Throwable) {
                errors += error
            }
        })

        // The recording starts with an empty callback, then the test polls up to 200 times, 10 ms
        // apart (about 2 seconds), for the first samples.
        recorder.runAfterDelay(3000) {}
        repeat(200) { if (recorder.data!!.isEmpty()) Thread.sleep(10) }
        assertTrue(recorder.isLoaded)
        recorder.cancel()

        // Cancelling ends loading but keeps the samples read so far.
        assertFalse(recorder.isLoaded)
        assertTrue(recorder.data!!.isNotEmpty())
        assertEquals(listOf<Throwable>(), errors)
        val draftDir = KoinPlatform.getKoin().get<DraftManager>().currentDraftFlow.value.dir
        assertEquals(draftDir, recorder.file.parentFile)
        assertTrue(recorder.file.name, recorder.file.name.matches(Regex("voice_record_.*\\.wav")))
        recorder.release()
    }
}
