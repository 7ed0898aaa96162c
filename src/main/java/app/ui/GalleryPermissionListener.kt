package app.ui

/**
 * A screen that waits for the media permissions the activity asked for.
 */
interface GalleryPermissionListener {
    fun onGalleryPermissionResult(isGranted: Boolean)
}
