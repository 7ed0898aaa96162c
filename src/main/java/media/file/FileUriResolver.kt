package media.file

import android.net.Uri

import java.io.File
import java.io.FileNotFoundException

import kotlin.io.NoSuchFileException

object FileUriResolver {

    @Throws(FileNotFoundException::class, NoSuchFileException::class)
    fun copyUriToFile(sourceUri: Uri, destFile: File): Uri {
        // A null path skips the copy and yields Uri.EMPTY; an existing destFile is
        // overwritten.
        val resultFile = sourceUri.path?.run {
            File(this).copyTo(destFile, true)
        }

        return if (resultFile == null) Uri.EMPTY else Uri.fromFile(resultFile)
    }
}
