package resources

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object StyleableRes {
    @JvmField val RadioButtonWithNumber: IntArray = R.styleable.RadioButtonWithNumber
    const val RadioButtonWithNumber_checkedColor = R.styleable.RadioButtonWithNumber_checkedColor
    const val RadioButtonWithNumber_uncheckedColor = R.styleable.RadioButtonWithNumber_uncheckedColor
    const val RadioButtonWithNumber_textColor = R.styleable.RadioButtonWithNumber_textColor
    const val RadioButtonWithNumber_filled = R.styleable.RadioButtonWithNumber_filled
    const val RadioButtonWithNumber_typeface = R.styleable.RadioButtonWithNumber_typeface
    const val RadioButtonWithNumber_strokeColor = R.styleable.RadioButtonWithNumber_strokeColor
    const val RadioButtonWithNumber_shadowColor = R.styleable.RadioButtonWithNumber_shadowColor
}
