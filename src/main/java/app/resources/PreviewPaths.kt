package app.resources

/**
 * A trailing slash on parentDir yields a doubled separator, e.g. "a/" gives "a//preview.png".
 */
class /* app.resources. */PreviewPaths {
    /**
     * Path of the preview image inside [parentDir].
     *
     * @param parentDir - directory that holds the preview image.
     */
    fun previewPath(parentDir: String) = "$parentDir/preview.png"

    companion object
}
