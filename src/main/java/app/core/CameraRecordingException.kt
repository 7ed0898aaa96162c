package app.core

import java.io.IOException

/**
 * A clip can not be recorded: too little free space for the time left.
 */
class CameraRecordingException : IOException("Not enough space to record")
