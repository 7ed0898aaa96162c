/*
 * Turns a resolution and an aspect ratio into an output size with even sides. resolveSize first
 * limits the resolution to HD when the license lacks full-HD support, then passes its size to
 * computeSizeFor. resolveSizeForHeight passes the given number straight through with no limit.
 * computeSizeFor treats that number as the shorter side for ratios between 0.5 and 2, and
 * otherwise takes a side from a size built from the provider's ratio.
 */
package video

import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import kotlin.math.roundToInt
import app.license.FenriroLicenseManager as LicenseManager
import app.media2.AspectRatioProvider
import app.render.MediaSizeResolver
import app.render.Resolutions.Resolution
import app.render.isVertical
import app.render.withOrientation

/**
 * Resolves output video sizes for a resolution and an aspect ratio.
 */
class ExportSizeResolver(
    private val aspectRatioProvider: AspectRatioProvider
) : MediaSizeResolver {

    /**
     * Resolve output video size, computation result may be not equal to target resolution size
     */
    override fun resolveSize(resolution: Resolution, aspectRatio: AspectRatio): Size {
        val coercedResolution = coerceResolution(resolution)
        return computeSizeFor(coercedResolution.size, aspectRatio)
    }

    override fun coerceResolution(resolution: Resolution): Resolution {
        return clampResolution(resolution)
    }

    override fun resolveSizeForHeight(resolution: Int, aspectRatio: AspectRatio): Size {
        return computeSizeFor(resolution, aspectRatio)
    }

    private fun computeSizeFor(size: Int, aspectRatio: AspectRatio): Size {
        // A zero ratio means none was given, so the provider's ratio is used instead.
        var computedAspect = aspectRatio.aspect.takeIf { it != 0.0 }
            ?: aspectRatioProvider.provide()
                .aspect

        // Fallback size from the provider's ratio in the requested orientation, computed only when needed
        val minSize = lazy(LazyThreadSafetyMode.NONE) {
            val orientedRatio = aspectRatioProvider.provide().withOrientation(
                aspectRatio.isVertical
            )
            computeSizeFor(size, orientedRatio)
        }

        // Pairs are width to height. For 9:16 (about 0.5625) and size 720, the branch below 1.0
        // gives 720 x 1280, and for 16:9 the last branch gives 1280 x 720. Ratios of 0.5 or below,
        // or of 2 or above, take one side from the fallback size.
        val minSideSize = when {
            computedAspect <= 0.5 -> computedAspect * unwrapSize(minSize).height to unwrapSize(minSize).height.toDouble()
            computedAspect < 1.0 -> size.toDouble() to size / computedAspect
            computedAspect >= 2 -> unwrapSize(minSize).width.toDouble() to unwrapSize(minSize).width / computedAspect
            else -> size * computedAspect to size.toDouble()
        }

        // Each side is rounded, then made even, so 405 x 405 becomes 406 x 406. A zero side
        // returns the fallback size instead.
        return Size(
            minSideSize.first.roundToInt().makeEven(),
            minSideSize.second.roundToInt().makeEven(),
        )
            .takeIf { it.width != 0 && it.height != 0 }
            ?: unwrapSize(minSize)
    }

    private fun unwrapSize(lazySize: Lazy<Size>) = lazySize.value

    private fun Int.makeEven(): Int {
        return if (this % 2 == 1) {
            this + 1
        } else {
            this
        }
    }

    private fun isFullResolutionAllowed(): Boolean {
        return LicenseManager.licenseInfo.supportsFHD
    }

    // Without the license permission the resolution is limited to HD
    private fun clampResolution(resolution: Resolution): Resolution {
        var maxAllowedResolution = resolution
        if (!isFullResolutionAllowed() && resolution > Resolution.HD) {
            maxAllowedResolution = Resolution.HD
        }
        return maxAllowedResolution
    }
}
