/*
 * Downloads a remote file into the current draft directory and reports either the local URI or a
 * mapped failure as a Result. The file is named from the caller's name plus the remote extension.
 * The network call and the copy run on the IO dispatcher.
 */
package app.belnoro

import android.net.Uri
import android.util.Log
import androidx.core.net.toUri
import app.garnerex.ApiException.ConnectionError
import app.garnerex.ApiException.UnknownError
import app.garnerex.FileDownloader
import app.garnerex.Result
import app.media.gallery.DraftManager
import app.net.legacy.NetworkUnavailableException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tallarel.ApiException as TallarelApiException
import tallarel.TallarelClient
import okhttp3.ResponseBody
import retrofit2.HttpException
import java.io.File

class TallarelDownloadManager(
    private val tallarelApiService: TallarelClient,
    private val draftManager: DraftManager,
    private val exceptionParser: ApiExceptionParser
) : FileDownloader {
    override suspend fun downloadFile(remoteUri: Uri, fileName: String): Result<Uri> {
        // Takes the text after the last dot of the final path segment: for .../audio/song.mp3 this
        // gives mp3. A segment without a dot is used whole.
        val extension = remoteUri.lastPathSegment?.substringAfterLast('.')
        val localFile =
            File(draftManager.getCurrentDraft().dir, "$fileName.$extension")

        return withContext(Dispatchers.IO) {
            try {
                // Short pause before the download request
                delay(500)
                val response: ResponseBody = tallarelApiService.tallarelApi
                    .downloadFile(fileUrl = remoteUri.toString())

                if (!localFile.exists()) {
                    localFile.createNewFile()
                }

                // FileOutputStream truncates the file, so a leftover from an earlier download is
                // overwritten rather than appended to.
                copyTo(response.byteStream(), localFile.absolutePath)

                Result.Success(localFile.toUri())
            } catch (e: HttpException) {
                Log.e(TAG, "Error while downloading music track: ${e.message}")
                localFile.delete()
                val exception = exceptionParser.parse(
                    TallarelApiException(code = e.code(), message = e.message())
                )
                Result.Failure(exception)
            } catch (e: NetworkUnavailableException) {
                Log.e(TAG, "Error while downloading music track: ${e.message}")
                localFile.delete()
                Result.Failure(ConnectionError())
            } catch (e: Exception) {
                Log.e(TAG, "Error while downloading music track: ${e.message}")
                localFile.delete()
                Result.Failure(UnknownError())
            }
        }
    }

    companion object {
        private const val TAG = "TallarelDownloadManager"
    }
}
