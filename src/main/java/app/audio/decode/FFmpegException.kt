/*
 * Carries a message together with the throwable that caused the failure.
 */
package app.audio.decode

class FFmpegException(errorMessage: String, errorCause: Throwable) :
    Exception(errorMessage, errorCause)
