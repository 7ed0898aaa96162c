/*
 * Supplies a fixed 10:8 aspect ratio (1.25) as the default option.
 */
package app.editor

import com.fenriro.sdk.core.AspectRatio

class DefaultAspectRatioProvider : AspectRatioProvider {
    override fun provide(): AspectRatioOption {
        return AspectRatioOption.Fixed(AspectRatio(10.0 / 8.0))
    }
}
