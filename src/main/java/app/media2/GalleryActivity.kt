package app.media2

/**
 * Result keys of the gallery screen: the picked uris come back in the result intent under
 * RESULT_EXTRA_MEDIA_DATA.
 */
object GalleryActivity {
    const val RESULT_EXTRA_MEDIA_DATA = "RESULT_EXTRA_MEDIA_DATA"
}
