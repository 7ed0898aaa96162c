package app.resources

import android.content.res.AssetManager
import java.io.File

/**
 * Where AR effect resources live: the bundled assets and the downloaded effects under [filesDir].
 */
class ResourceManager(val assets: AssetManager, private val filesDir: File) {

    /**
     * The directory downloaded effects are unpacked into; created on first use.
     */
    fun getEffectsDirectory(): File = File(filesDir, "effects").apply { mkdirs() }

    /** The same directory, as the camera's effect storage names it. */
    val storageEffectsDir: File get() = getEffectsDirectory()
}
