package app.media

import android.net.Uri

/**
 * The same uri is cached separately for video and non-video use.
 */
data class CacheKey(val uri: Uri, val isForVideo: Boolean)
