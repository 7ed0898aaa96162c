package app.pip

import android.content.Context
import app.egl.EglCore

interface PictureInPictureDrawDataFactory {

    /**
     * Returns a PictureInPictureDrawer, not PictureInPictureDrawData.
     */
    fun create(context: Context, egl: EglCore): PictureInPictureDrawer
}
