/*
 * Records microphone PCM into an in-memory byte array. setErrorListener must run first, because it
 * builds the AudioRecord and sizes the read buffer. runAfterDelay then starts recording: a
 * coroutine on the IO dispatcher keeps appending reads to the buffer. A notification marker stops
 * the recording once a computed position is reached and trims the buffer. cancel stops capture,
 * and release frees the recorder.
 */
package audio.recording

import android.media.AudioRecord
import android.media.MediaRecorder
import app.editor2.ErrorCallback
import app.editor2.MediaTrack
import app.media.MediaFileNameHelper
import app.media.RecordingParams
import app.media.gallery.DraftManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

class AndroidMediaVoiceRecorder(private val mediaFileNameHelper: MediaFileNameHelper,
                                private val draftManager: DraftManager
) : MediaTrack, CoroutineScope {

    private var audioRecord: AudioRecord? = null
    private var bufferSize: Int = 0
    private var errorListener: ErrorCallback? = null
    private var recordingJob: Job? = null
    private var buffer = ByteArray(0)

    /**
     * Converts negative AudioRecord read codes into readable names for error messages.
     */
    private fun describeError(error: Int): String = when (error) {
        AudioRecord.ERROR_DEAD_OBJECT -> "AudioRecord.ERROR_DEAD_OBJECT"
        AudioRecord.ERROR_INVALID_OPERATION -> "AudioRecord.ERROR_INVALID_OPERATION"
        AudioRecord.ERROR_BAD_VALUE -> "AudioRecord.ERROR_BAD_VALUE"
        AudioRecord.ERROR -> "AudioRecord.ERROR"
        else -> "Unknown error"
    }

    override val isLoaded: Boolean get() {
        // True only while the platform recorder reports the recording state.
        return audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING
    }

    override fun setErrorListener(errorListener: ErrorCallback?) {
        this.errorListener = errorListener


        // Preferred buffer size, replaced by the platform minimum when smaller
        val maxBufferSize =
            (RecordingParams.getSampleRate() * TimeUnit.MILLISECONDS.toMillis(120).toInt() / 1000) * 2 * RecordingParams.getFrameAlignment() * RecordingParams.getChannelCount()

        val minBufferSize =
            AudioRecord.getMinBufferSize(
                RecordingParams.getSampleRate(),
                RecordingParams.getChannelMask(),
                RecordingParams.getSampleSize()
            )

        val recordBufferSize = when {
            maxBufferSize >= minBufferSize -> maxBufferSize
            else -> minBufferSize
        }

        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            RecordingParams.getSampleRate(),
            RecordingParams.getChannelMask(),
            RecordingParams.getSampleSize(),
            recordBufferSize
        )

        // The failure is reported, but the record is still stored below.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            errorListener?.onError(RuntimeException("AudioRecord Initialization failed: ${record.state}"))
        }

        // With the 21168 example, size is 21168/4 = 5292 and bufferSize is 5292*2 = 10584, about
        // half the record buffer, rounded down to whole frames.
        val size = recordBufferSize / (RecordingParams.getFrameAlignment() * 2 * RecordingParams.getChannelCount())
        bufferSize = size * RecordingParams.getFrameAlignment() * RecordingParams.getChannelCount()

        audioRecord = record
    }

    override fun runAfterDelay(delayMs: Long, doOnMaxDurationReached: () -> Unit) {
        // The buffer is cleared and any earlier read job is cancelled, so each call starts a fresh
        // capture.
        buffer = byteArrayOf()
        recordingJob?.cancel()
        try {
            audioRecord?.run {
                // The product is cast to Int before dividing: for example, 10000 ms at 64 kbps
                // with alignment 2 gives 640000/2 = 320000.
                val alarm = ((delayMs * RecordingParams.getAudioBitrateKbps()).toInt() / RecordingParams.getFrameAlignment())
                notificationMarkerPosition = alarm
                setRecordPositionUpdateListener(object :
                    AudioRecord.OnRecordPositionUpdateListener {
                    override fun onMarkerReached(record: AudioRecord?) {
                        // This is the recorder's own cancel, which stops the read job and the
                        // AudioRecord before the trim.
                        cancel()

                        // Trims the buffer to the marker position in bytes, capped at what has
                        // been captured; the shared lock keeps the trim from interleaving with an
                        // append.
                        val bytes = alarm * RecordingParams.getChannelCount() * RecordingParams.getBytesPerSample()
                        synchronized(this@AndroidMediaVoiceRecorder) {
                            buffer = buffer.sliceArray(
                                0 until bytes.coerceAtMost(buffer.size)
                            )
                        }

                        doOnMaxDurationReached()
                    }

                    override fun onPeriodicNotification(record: AudioRecord?) {}
                })
                startRecording()
            }
        } catch (e: RuntimeException) {
            errorListener?.onError(e)
        }

        recordingJob = launch {
            while (isActive) {
                val bufferArray = ByteArray(bufferSize)
                // A null recorder ends the loop; the call blocks on the IO dispatcher until data
                // arrives.
                val readCode = audioRecord?.read(bufferArray, 0, bufferSize) ?: break
                if (readCode < 0) {
                    errorListener?.onError(RuntimeException("AudioRecord exception: " + describeError(readCode)))
                    break
                }
                synchronized(this@AndroidMediaVoiceRecorder) {
                    // Only the bytes actually read are appended, and nothing is appended once the
                    // job is cancelled.
                    if (isActive) buffer += bufferArray.copyOf(readCode)
                }
            }
        }
    }

    override fun cancel() {
        recordingJob?.cancel()
        try {
            audioRecord?.stop()
        } catch (e: RuntimeException) {
            errorListener?.onError(e)
        }
    }

    override fun release() {
        // The job is cancelled before the recorder is released, so the loop stops reading; a later
        // read through the nulled field ends the loop.
        recordingJob?.cancel()
        audioRecord?.release()
        audioRecord = null
        errorListener = null
    }

    override val file: File
        get() = File(draftManager.currentDraftFlow.value.dir, mediaFileNameHelper.createVoiceRecordName())

    override val status: Int
        get() = RecordingParams.getSampleRate()

    override val data: ByteArray
        get() = buffer

    override val size: Int
        get() = RecordingParams.getChannelCount()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
}
