/*
 * One quiz answer with its id, text and selection state, parcelable.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class QuizData(
    val id: Long,
    val text: String,
    val isSelected: Boolean
): Parcelable
