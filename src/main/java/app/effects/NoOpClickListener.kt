/*
 * Do-nothing InterestData click handler, the initial value of InterestAdapter.onItemClick.
 */
package app.effects

import com.fenriro.sdk.veui.domain.InterestData

internal val NoOpClickListener: (InterestData) -> Unit = { }
