/*
 * Prepares the effect player's environment: the companion loads the native library when the class
 * is first used, the constructor sets the shared context, and initialize() prepares assets and
 * passes their directory path and the token on.
 */
package app.effects2

import android.content.Context
import app.render.EditorUtilityManager
import com.fenriro.sdk.recognizer.b_2
import com.fenriro.sdk.utils.ContextProvider

class EffectPlayerHost(
    private val context: Context,
    private val effectPlayerResourceManager: AssetLoader,
    private val faceArToken: String
) : EditorUtilityManager {

    init {
        ContextProvider.setContext(context)
    }

    override fun initialize() {
        // This runs before resourcesDir() is read below.
        effectPlayerResourceManager.prepare()
        // Initializes the recognizer with the prepared resources directory and the token
        b_2.m(
            arrayListOf(
                effectPlayerResourceManager.resourcesDir().absolutePath
            ),
            faceArToken
        )
    }

    companion object {
        /**
         * A companion init runs once per class load, before any instance is built.
         */
        init {
            System.loadLibrary("fenriro")
        }
    }
}
