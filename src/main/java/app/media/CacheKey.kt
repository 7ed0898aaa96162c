package app.media

import android.net.Uri

/**
 * The same uri is cached separately for video and non-video use; seek lookups (SeekCache) also
 * key the direction and the time.
 */
data class CacheKey(val uri: Uri, val isForVideo: Boolean, val isNext: Boolean = false, val timeUs: Long = 0L)
