package assets

import android.content.Context
import app.resources.BundleAssetPaths
import app.resources.PreviewPaths
import app.resources.ResourceManager
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Lists the effects bundled in the app's assets: masks (type 1001) under the effects folder and
 * colour filters (LUTs, type 1000) under the luts folder. They carry no eTag, which marks them as
 * initial effects.
 */
class AssetEffectsProvider(
    private val context: Context,
    private val resourceManager: ResourceManager,
    private val bundleAssetPaths: BundleAssetPaths,
    private val ioDispatcher: CoroutineDispatcher,
) {
    suspend fun getMasks(): List<ArEffect> = load(bundleAssetPaths.effectPath(""), MASK_TYPE_ID) {
        bundleAssetPaths.effectPath(it)
    }

    suspend fun getLuts(): List<ArEffect> = load(bundleAssetPaths.lutPath(""), LUT_TYPE_ID) {
        bundleAssetPaths.lutPath(it)
    }

    private suspend fun load(dir: String, typeId: Int, pathOf: (String) -> String): List<ArEffect> =
        withContext(ioDispatcher) {
            val names = resourceManager.assets.list(dir.trimEnd('/')).orEmpty().sorted()
            names.map { fileName ->
                val name = fileName.substringBeforeLast('.')
                ArEffect(
                    id = "$typeId/$name".hashCode(),
                    name = name,
                    uri = uriOf(typeId, pathOf(fileName)),
                    preview = PreviewPaths().previewPath("file:///android_asset/${pathOf(fileName)}"),
                    typeId = typeId
                )
            }
        }

    /**
     * Masks are read from the assets by the effect player. A LUT picture is read as a file (the
     * camera's colour filter, the photo's LUT pass), so it is copied out to the same path under
     * the files folder.
     */
    private fun uriOf(typeId: Int, path: String): String =
        if (typeId != LUT_TYPE_ID) "file:///android_asset/$path"
        else File(context.filesDir, path).apply {
            parentFile?.mkdirs()
            resourceManager.assets.open(path).use { input -> outputStream().use { input.copyTo(it) } }
        }.path

    private companion object {
        const val LUT_TYPE_ID = 1000
        const val MASK_TYPE_ID = 1001
    }
}
