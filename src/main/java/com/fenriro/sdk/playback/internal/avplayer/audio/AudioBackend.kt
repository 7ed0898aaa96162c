package com.fenriro.sdk.playback.internal.avplayer.audio

/** The audio backend of the AV player; app/di4 hands it to the AV player wrapper factory. */
enum class AudioBackend {
    OBOE
}
