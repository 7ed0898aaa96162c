/*
 * Always supplies the same fixed aspect ratio value.
 */
package app.media2

import com.fenriro.sdk.core.AspectRatio

class DefaultAspectRatioProvider : AspectRatioProvider {

    override fun provide(): AspectRatio {
        return AspectRatio(0.5625)
    }

}
