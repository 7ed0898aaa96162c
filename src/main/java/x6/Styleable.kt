/*
 * Exposes the SoundWaveView styleable array together with the indices of its attributes. Code
 * reading the view's attributes can then pass the array to obtainStyledAttributes and read each
 * value at its index.
 */
package x6

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object Styleable {
    @JvmField val SoundWaveView: IntArray = R.styleable.SoundWaveView
    /**
     * Each index is a position in the TypedArray that obtainStyledAttributes returns for the
     * SoundWaveView array.
     */
    const val SoundWaveView_displayMode = R.styleable.SoundWaveView_displayMode
    const val SoundWaveView_blockDurationMs = R.styleable.SoundWaveView_blockDurationMs
    const val SoundWaveView_blockWidth = R.styleable.SoundWaveView_blockWidth
    const val SoundWaveView_blockColor = R.styleable.SoundWaveView_blockColor
    const val SoundWaveView_blockTextColor = R.styleable.SoundWaveView_blockTextColor
    const val SoundWaveView_blockTextSize = R.styleable.SoundWaveView_blockTextSize
    const val SoundWaveView_blockTextVisibility = R.styleable.SoundWaveView_blockTextVisibility
    const val SoundWaveView_blockTextFont = R.styleable.SoundWaveView_blockTextFont
    const val SoundWaveView_textPaddingTop = R.styleable.SoundWaveView_textPaddingTop
    const val SoundWaveView_textPaddingStart = R.styleable.SoundWaveView_textPaddingStart
    const val SoundWaveView_textBottomMargin = R.styleable.SoundWaveView_textBottomMargin
}
