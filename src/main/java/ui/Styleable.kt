package ui

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object Styleable {
    @JvmField val MediaTrimmerView: IntArray = R.styleable.MediaTrimmerView
    const val playerPointerWidth = R.styleable.MediaTrimmerView_playerPointerWidth
    const val playerPointerColor = R.styleable.MediaTrimmerView_playerPointerColor
    const val pointerWidth = R.styleable.MediaTrimmerView_pointerWidth
    const val rangeColor = R.styleable.MediaTrimmerView_rangeColor
    const val rightPointer = R.styleable.MediaTrimmerView_rightPointer
    const val leftPointer = R.styleable.MediaTrimmerView_leftPointer
    const val handleDrawable = R.styleable.MediaTrimmerView_handleDrawable
    const val progressColor = R.styleable.MediaTrimmerView_progressColor
}
