/*
 * Carries the format fields that WavHeaderReader reads from a WAV fmt chunk.
 */
package app.media

internal data class WavHeader(
    val audioFormat: Short,
    val channelsCount: Short,
    val sampleRate: Int,
    val bitsPerSample: Short
)
