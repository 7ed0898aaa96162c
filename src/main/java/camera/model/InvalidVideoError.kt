package camera.model

/**
 * The picked video can not be used (broken file or unsupported format).
 */
class InvalidVideoError : Exception("Invalid video")
