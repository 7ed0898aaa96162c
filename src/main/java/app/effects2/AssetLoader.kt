package app.effects2

import android.content.res.AssetManager
import java.io.File

/**
 * Copies the face-AR resources bundled in the app's assets (folder "fenriro") under rootPath, where
 * the recognizer reads them. Files already copied are kept.
 */
class AssetLoader(
    private val assetManager: AssetManager,
    private val rootPath: File
) {
    fun resourcesDir(): File = File(rootPath, RESOURCES)

    fun prepare() {
        copy(RESOURCES, resourcesDir())
    }

    private fun copy(assetPath: String, target: File) {
        val children = assetManager.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            if (!target.exists()) {
                target.parentFile?.mkdirs()
                assetManager.open(assetPath).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
            return
        }
        target.mkdirs()
        children.forEach { copy("$assetPath/$it", File(target, it)) }
    }

    private companion object {
        const val RESOURCES = "fenriro"
    }
}
