package resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object Strings {
    const val editTabTitle = R.string.editTabTitle
    const val cameraTabTitle = R.string.cameraTabTitle
    const val albumTabTitle = R.string.albumTabTitle
    const val allMediaTabTitle = R.string.allMediaTabTitle
    const val photoTabTitle = R.string.photoTabTitle
    const val videoTabTitle = R.string.videoTabTitle
}
