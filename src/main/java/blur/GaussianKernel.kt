package blur

import kotlin.math.exp
import kotlin.math.sqrt

object GaussianKernel {
    /**
     * Returns null unless kernelSize is odd and kernelSize / 2 + 1 is even, which kernelSizeFor
     * always satisfies. Example: 4 steps give 15 taps, 8 one-sided weights and 4 merged taps.
     */
    fun buildKernel(kernelSize: Int): KernelData? {
        if (kernelSize % 2 != 1)
            return null

        val effectiveSize = (kernelSize / 2) + 1

        if (effectiveSize % 2 != 0)
            return null

        // Only the first half plus the center of the full kernel is kept, since the other half
        // mirrors it.
        val sigma = findSigma(kernelSize)
        val weights = FloatArray(effectiveSize) { sigma[it] }

        // The center tap is sampled on both sides in the shader, so it is counted half each time
        weights[weights.lastIndex] /= 2f

        val mirrored = weights.reversedArray()
        // Adjacent taps are merged so each pair is read with a single linearly filtered fetch
        val finalSize = mirrored.size / 2
        val linearWeights = FloatArray(finalSize) { mirrored[it * 2] + mirrored[it * 2 + 1] }
        // The offset is the weighted position inside the pair. For example, weights 0.3 and 0.1 at
        // texels 0 and 1 give an offset of 0.25.
        val linearOffsets = FloatArray(mirrored.size / 2) { it * 2f + mirrored[it * 2 + 1] / linearWeights[it] }

        return KernelData(linearWeights, linearOffsets)
    }

    fun kernelSizeFor(stepCount: Int): Int {
        return 4 * stepCount - 1
    }

    /**
     * Weights are normalized to sum 1, so scale and the m_sq term cancel, leaving weights
     * proportional to exp(-x² / (4 sigma²)).
     */
    private fun computeWeights(sigma: Double, kernelSize: Int): FloatArray {
        val m = kernelSize / 2
        val m_sq = m * m
        val s = sigma * sigma
        val scale = (2 * Math.PI * s)
        val weights = FloatArray(kernelSize) {
            val x = it - m
            val x_sq = x * x
            sqrt(exp((-0.5 * (m_sq + x_sq)) / s) / scale).toFloat()
        }

        val sum = weights.sum()

        for(i in weights.indices) {
            weights[i] /= sum
        }

        return weights
    }

    // Searches for the smallest sigma whose outermost weight exceeds the threshold, refining the step on each hit
    private fun findSigma(kernelSize: Int): FloatArray {
        // Example: 63 taps give a threshold of about 0.00032.
        val minDelta = 0.02 / kernelSize
        var delta = 1.0
        var sigma = 1.0

        // After a hit, sigma steps back and advances by a tenth of the old step, so it settles at
        // 0.01 precision. Reaching 1000 returns an empty array.
        while (sigma < 1000.0) {
            val weights = computeWeights(sigma, kernelSize)

            if (weights[0] > minDelta) {
                if (delta > 0.02) {
                    sigma -= delta
                    delta *= 0.1
                } else {
                    return weights
                }
            }
            sigma += delta
        }

        return FloatArray(0)
    }

    class KernelData(val weights: FloatArray, val offsets: FloatArray)
}
