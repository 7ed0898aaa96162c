package camera.viewmodel

/**
 * The two tabs of the camera screen: tab 0 records video clips, tab 1 takes photos.
 */
enum class RecordMode { Video, Photo }
