package app.render

import android.opengl.GLES20
import android.util.Log
import gl.EglCore
import gl.EglOffscreenSurface

/**
 * Reads the GPU name (GL_RENDERER) on a thread of its own, in a throwaway EGL context on a 1x1
 * pbuffer. Without EGL the name is empty, and the hardware class then rests on the other rules.
 */
class RendererDetectThread : Thread("RendererDetectThread") {

    @Volatile
    private var renderer = ""

    override fun run() {
        try {
            val core = EglCore(null, 0)
            val surface = EglOffscreenSurface(core, 1, 1)
            if (surface.makeCurrent()) {
                renderer = GLES20.glGetString(GLES20.GL_RENDERER).orEmpty()
            }
            surface.release()
            core.release()
        } catch (e: RuntimeException) {
            Log.w("RendererDetectThread", "No EGL context to read the renderer", e)
        }
    }

    fun startAndGetRenderer(): String {
        start()
        join()
        return renderer
    }
}
