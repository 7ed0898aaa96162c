/*
 * Supplies an AspectRatio on demand; implementations decide the value.
 */
package app.media2

import com.fenriro.sdk.core.AspectRatio

interface AspectRatioProvider {

    fun provide(): AspectRatio

}
