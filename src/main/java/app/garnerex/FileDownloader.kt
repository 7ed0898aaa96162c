/*
 * Declares a suspending download that returns the resulting Uri or an ApiException failure.
 */
package app.garnerex

import android.net.Uri

interface FileDownloader {
  suspend fun downloadFile(remoteUri: Uri, fileName: String): Result<Uri>
}
