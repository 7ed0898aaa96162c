package app.export3

import android.net.Uri

/**
 * The cover image of an export.
 */
data class PreviewResult2(val uri: Uri)
