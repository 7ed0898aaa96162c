/*
 * Supplies an EglRenderer, built from the context alone, as the picture-in-picture source; the
 * EglCore argument is not used.
 */
package app.audio

import android.content.Context
import gl.EglCore
import app.pip.PictureInPictureDrawDataFactory
import app.pip.PictureInPictureSource

class EglRendererFactory : PictureInPictureDrawDataFactory {
    override fun create(context: Context, egl: EglCore): PictureInPictureSource = EglRenderer(context)
}
