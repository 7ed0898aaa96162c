package app.pip

import android.content.Context
import gl.EglCore

interface PictureInPictureDrawDataFactory {

    /**
     * Returns a PictureInPictureDrawer, not PictureInPictureDrawData.
     */
    fun create(context: Context, egl: EglCore): PictureInPictureDrawer
}
