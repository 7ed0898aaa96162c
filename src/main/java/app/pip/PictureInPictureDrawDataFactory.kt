package app.pip

import android.content.Context
import gl.EglCore

interface PictureInPictureDrawDataFactory {

    /**
     * Returns the source that draws the picture (not its PictureInPictureDrawData).
     */
    fun create(context: Context, egl: EglCore): PictureInPictureSource
}
