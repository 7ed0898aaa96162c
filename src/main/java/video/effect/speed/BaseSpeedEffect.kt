package video.effect.speed

import com.fenriro.sdk.core.effects.TimedEffectInfo
import java.util.UUID

/**
 * A time effect: while active, playback runs at speed times the normal rate. SpeedTimedEffect reads
 * the rate as the progress.
 */
abstract class BaseSpeedEffect(private val speed: Float) : TimedEffectInfo {

    private val uuid: UUID = UUID.randomUUID()

    override fun getUuid(): UUID = uuid

    // Type 3: the player keeps it among the audio (time) effects.
    override fun getType(): Int = 3

    override fun getProgress(): Float = speed
}

class RapidSpeedEffect : BaseSpeedEffect(2f)

class SlowMotionSpeedEffect : BaseSpeedEffect(0.5f)
