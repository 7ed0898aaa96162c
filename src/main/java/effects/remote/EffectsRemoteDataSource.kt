/*
 * Downloads and installs AR effects on the IO dispatcher and returns every outcome as a Result
 * instead of throwing. getEffectsList fetches the list from the lazily read cloud URL and maps
 * each entry to ArEffect. getEffectData streams an archive and checks free space.
 * writeEffectToMemory then saves the archive as a zip in the effects directory, unzips it, deletes
 * the zip and returns the unpacked path.
 */
package effects.remote

import android.os.StatFs
import android.util.Log
import app.effects3.ClientErrorException
import app.effects3.NotEnoughSpaceException
import app.effects3.StatusCodeException
import app.media3.getFileNameWithoutExtension
import app.media3.unzip
import app.resources.ResourceManager
import app.result.Result
import app.result.toArEffect
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import retrofit2.HttpException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class EffectsRemoteDataSource(
    private val effectsApi: EffectsApi,
    private val melleVioCloudUrl: Lazy<String>,
    private val melleVioResourceManager: ResourceManager,
    private val ioDispatcher: CoroutineDispatcher
) {

    suspend fun getEffectsList(): Result<List<ArEffect>> =
        withContext(ioDispatcher) {
            try {
                val response = effectsApi.fetchEffectsResponse(melleVioCloudUrl.value)
                val effects = response.effects.map { it.toArEffect() }
                Result.Success(effects)
            } catch (e: Exception) {
                Log.w(TAG, e)
                Result.Failure(e)
            }
        }

    suspend fun getEffectData(url: String): Result<String> = withContext(ioDispatcher) {
        try {
            val response = effectsApi.downloadEffect(url)
            val freeSpace = StatFs(melleVioResourceManager.getEffectsDirectory().path).availableBytes
            // Budgets three times the compressed size, so a 10 MB archive needs 30 MB free. An
            // unknown length of -1 gives a negative need, so the check passes.
            val spaceNeeded = response.contentLength() * ZIP_TO_UNZIP_COFACTOR
            if (spaceNeeded > freeSpace) {
                throw NotEnoughSpaceException()
            }
            // The file name comes from the URL, and requireInsideDirectory rejects names that
            // resolve outside the effects directory.
            writeEffectToMemory(response, url.getFileNameWithoutExtension())
        } catch (e: HttpException) {
            Log.w(TAG, e)
            var exception: Exception = e
            // Maps known codes to app exceptions: 404 becomes ClientErrorException(404) and 503
            // becomes StatusCodeException(503). Any other code, such as 429, keeps the original
            // HttpException.
            exception = when (e.code()) {
                in 400..415 -> {
                    ClientErrorException(e.code())
                }

                in 500..505 -> {
                    StatusCodeException(e.code())
                }

                else -> {
                    exception
                }
            }
            Result.Failure(exception)
        } catch (e: Exception) {
            Log.w(TAG, e)
            Result.Failure(e)
        }
    }

    private suspend fun saveToFile(input: InputStream, dest: File) {
        withContext(ioDispatcher) {
            // use closes both streams even when copying fails.
            input.use { source ->
                FileOutputStream(dest).use { output ->
                    source.copyTo(output)
                }
            }
        }
    }

    private suspend fun writeEffectToMemory(body: ResponseBody, effectName: String): Result<String> =
        withContext(ioDispatcher) {
            val effectsDirectory = File("${melleVioResourceManager.getEffectsDirectory()}")
            val zipFile = File("$effectsDirectory/$effectName.zip")
            // This check runs before the try, so a bad name throws IllegalArgumentException, which
            // the general catch in getEffectData turns into Failure.
            requireInsideDirectory(effectsDirectory, zipFile)
            try {
                saveToFile(body.byteStream(), zipFile)
                val effectUnzipDirectory = unzip(zipFile)
                Result.Success(effectUnzipDirectory.toString())
            } catch (e: Exception) {
                Log.w(TAG, e)
                Result.Failure(e)
            } finally {
                // The zip is removed whether unzip succeeds or fails, so only the unpacked
                // directory remains.
                zipFile.delete()
            }
        }

    private fun requireInsideDirectory(directory: File, file: File) {
        // Appending the separator stops a sibling such as effects2 from matching the effects
        // prefix, and canonical paths resolve .. segments.
        val basePath = directory.canonicalPath.trimEnd(File.separatorChar) + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Invalid effect name: ${file.name}")
        }
    }

    companion object {
        private const val TAG = "EffectsRemoteDataSource"
        private const val ZIP_TO_UNZIP_COFACTOR = 3
    }
}
