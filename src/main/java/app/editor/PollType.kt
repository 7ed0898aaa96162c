package app.editor

import androidx.annotation.AttrRes
import resources.DimenIds

/**
 * Poll types with UI styles.
 *
 * @param attrResId attr resource id
 */
enum class PollType(
    @AttrRes val attrResId: Int,
) {
    /**
     * Each id is a theme attribute, not a style; resolve it with resolveAttrResId.
     */
    QUESTION(
        attrResId = DimenIds.questionStyle,
    ),
    QUIZ(
        attrResId = DimenIds.quizStyle,
    ),
    INTEREST(
        attrResId = DimenIds.interestStyle,
    ),
    POLL(
        attrResId = DimenIds.pollStyle,
    )
}
