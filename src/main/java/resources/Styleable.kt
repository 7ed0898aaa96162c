/*
 * Pairs the TimeLineEditorView and PlaybackControllerView styleable arrays with their attribute
 * indices; each index is read from the TypedArray that obtainStyledAttributes returns for its own
 * array.
 */
package resources

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object Styleable {
    @JvmField val TimeLineEditorView: IntArray = R.styleable.TimeLineEditorView
    /**
     * The eight TimeLineEditorView indices cover thumb drawable, colour, width and height,
     * thumbnails and effects height, effects alpha and corner radius.
     */
    const val TimeLineEditorView_thumbDrawable = R.styleable.TimeLineEditorView_thumbDrawable
    const val TimeLineEditorView_thumbColor = R.styleable.TimeLineEditorView_thumbColor
    const val TimeLineEditorView_thumbnailsHeight = R.styleable.TimeLineEditorView_thumbnailsHeight
    const val TimeLineEditorView_effectsAlpha = R.styleable.TimeLineEditorView_effectsAlpha
    const val TimeLineEditorView_effectsHeight = R.styleable.TimeLineEditorView_effectsHeight
    const val TimeLineEditorView_cornerRadius = R.styleable.TimeLineEditorView_cornerRadius
    const val TimeLineEditorView_thumbWidth = R.styleable.TimeLineEditorView_thumbWidth
    const val TimeLineEditorView_thumbHeight = R.styleable.TimeLineEditorView_thumbHeight
    @JvmField val PlaybackControllerView: IntArray = R.styleable.PlaybackControllerView
    /**
     * The only index of PlaybackControllerView.
     */
    const val PlaybackControllerView_spreadMode = R.styleable.PlaybackControllerView_spreadMode
}
