package app.video.blur

import android.opengl.GLES20
import android.util.Size
import app.mask.video.EffectsDrawer
import app.media.MediaResource
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.TextureUploader
import gl.GlUtils

/**
 * GL state the ranges of one export item share: the drawer that composes each decoded frame over
 * its blurred background (CenterInside clips with a Blur background) and the textures the decoded
 * planes are uploaded to. Made, used and released on the thread that owns the EGL context.
 */
class BlurState : MediaResource {

    val textures = IntArray(3)

    private var drawer: EffectsDrawer? = null
    private var drawerSize: Size? = null

    /** The drawer for frames of this size; a new size replaces the drawer. */
    fun drawer(size: Size): EffectsDrawer {
        val current = drawer
        if (current != null && drawerSize == size) {
            return current
        }
        current?.release()
        return EffectsDrawer.createSimple(emptyList(), size.width, size.height).also {
            drawer = it
            drawerSize = size
        }
    }

    /** Recreates the textures for the planes the decoder reports. */
    fun allocateTextures(params: DecodeParams) {
        GLES20.glDeleteTextures(textures.size, textures, 0)
        GlUtils.generateTextures(textures)
        TextureUploader.allocateTextures(params, textures)
    }

    override fun release() {
        drawer?.release()
        drawer = null
        drawerSize = null
        GLES20.glDeleteTextures(textures.size, textures, 0)
        textures.fill(0)
    }
}
