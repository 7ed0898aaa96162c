/*
 * Holds 16-bit audio samples together with their sample rate and channel count.
 */
package app.media2

class AudioSamples(
    private val sampleRate: Int,
    private val channelCount: Int,
    val samples: ShortArray
) {

    /**
     * Arrays compare by content, so separate arrays with identical samples are equal; hashCode
     * uses the same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioSamples) return false
        if (sampleRate != other.sampleRate) return false
        if (channelCount != other.channelCount) return false
        if (!samples.contentEquals(other.samples)) return false
        return true
    }

    override fun hashCode(): Int =
        (sampleRate * 31 + channelCount) * 31 + samples.contentHashCode()

    override fun toString(): String =
        "Sample rate: $sampleRate, Number of channels: $channelCount Data size: ${samples.size}"
}
