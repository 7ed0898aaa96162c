package files

import android.net.Uri
import java.io.File

/**
 * True when the uri's path names a file that exists.
 */
fun Uri.exists(): Boolean = path?.let { File(it).exists() } ?: false
