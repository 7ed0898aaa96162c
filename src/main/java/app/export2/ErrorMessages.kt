package app.export2

import app.R

// Export error messages reached through this holder: each member is the app.R field it names.
object ErrorMessages {
    const val previewError = R.string.previewError
    const val exportResultError = R.string.exportResultError
    const val codecError = R.string.codecError
    const val unknownError = R.string.unknownError
    const val ffmpegError = R.string.ffmpegError
    const val invalidLicense = R.string.invalidLicense
}
