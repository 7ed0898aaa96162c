package camera

/**
 * The camera's helper as bound for the host; nothing reads members through this type.
 */
interface CameraHelper
