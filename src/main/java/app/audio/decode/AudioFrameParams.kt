package app.audio.decode

import android.os.ParcelUuid
import app.media.AudioSample

/** Decoded or formatted audio of the source [uuid]. */
data class AudioFrameParams(val uuid: ParcelUuid, val data: AudioSample)
