/*
 * Lazily builds one camera controller from the context, renderer and picture-in-picture factory
 * and caches it. clear releases that controller, resets the renderer and drops the cache, so the
 * next provide builds a fresh controller.
 */
package app.camera

import android.content.Context
import android.util.Log
import app.pip.PictureInPictureDrawDataFactory
import app.render.MediaRenderer

class DefaultSdkManagerProvider(
    private val context: Context, private val effectPlayerProvider: MediaRenderer, private val pipProvider: PictureInPictureDrawDataFactory
): SdkManagerProvider {


    private var sdkManager: CameraController? = null

    private fun createSdkManager(): CameraController {
        val manager = com.fenriro.android.sdk.camera.CameraSdkController(context, effectPlayerProvider, pipProvider)
        Log.d("testing", "createSdkManager")
        return manager
    }


    override fun clear() {
        sdkManager?.release()
        effectPlayerProvider.reset()
        sdkManager = null
        Log.d("testing", "release sdkManager")
    }


    override fun provide(): CameraController {
        // Copies the field to a local so the null check and the return use one value; a null cache
        // gets a new controller stored.
        var currentSdkManager = sdkManager
        if (currentSdkManager == null) {
            currentSdkManager = createSdkManager()
            sdkManager = currentSdkManager
        }
        return currentSdkManager
    }
}
