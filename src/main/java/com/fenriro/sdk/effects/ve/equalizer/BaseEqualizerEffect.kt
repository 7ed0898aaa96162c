package com.fenriro.sdk.effects.ve.equalizer

import com.fenriro.sdk.core.effects.EqualizerEffect

/**
 * A voice effect: its FFmpeg audio filter graph. Pitch shifts resample to 44.1 kHz, replay at a
 * changed rate and restore the tempo with atempo, so the length stays the same.
 */
abstract class BaseEqualizerEffect(override val filterGraph: String) : EqualizerEffect

class BaritoneEqualizerEffect : BaseEqualizerEffect("aresample=44100,asetrate=35280,aresample=44100,atempo=1.25")

class EchoEqualizerEffect : BaseEqualizerEffect("aecho=0.8:0.88:60|120:0.4|0.3")

class ElfEqualizerEffect : BaseEqualizerEffect("aresample=44100,asetrate=66150,aresample=44100,atempo=0.6667")

class GiantEqualizerEffect :
    BaseEqualizerEffect("aresample=44100,asetrate=26460,aresample=44100,atempo=1.6667,aecho=0.8:0.7:40:0.3")

class RobotEqualizerEffect :
    BaseEqualizerEffect("afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75")

class SquirrelEqualizerEffect : BaseEqualizerEffect("aresample=44100,asetrate=79380,aresample=44100,atempo=0.5556")

class VibratoEqualizerEffect : BaseEqualizerEffect("vibrato=f=7:d=0.5")
