package app.ui

/**
 * Told the answer to a storage permission request made for the gallery.
 */
interface GalleryPermissionListener {
    fun onGalleryPermissionResult(isGranted: Boolean)
}
