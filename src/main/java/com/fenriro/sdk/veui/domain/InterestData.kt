/*
 * Wraps a single interest string so it can travel as a Parcelable.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class InterestData(
	val interest: String,
): Parcelable
