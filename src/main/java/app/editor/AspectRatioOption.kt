/*
 * Sealed option type whose only variant wraps a fixed AspectRatio.
 */
package app.editor

import com.fenriro.sdk.core.AspectRatio

sealed class AspectRatioOption {
    data class Fixed(val aspectRatio: AspectRatio) : AspectRatioOption()
}
