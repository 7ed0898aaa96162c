package app.ui

/**
 * The host that asks the user for storage access.
 */
interface StoragePermissionRequester {
    fun requestStoragePermission()
}
