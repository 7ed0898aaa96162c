/*
 * Outcome of an interest search: a failure with an optional cause, or the found interests.
 */
package app.interactions

import com.fenriro.sdk.veui.domain.InterestData

sealed class InterestResult {
    data class Failure(val exception: Exception? = null) : InterestResult()
    data class Success(val interests: List<InterestData>) : InterestResult()
}
