/*
 * Outcomes of a track check; ACCEPTABLE is returned only when every check passes.
 */
package app.media.gallery

enum class TrackValidationResult {
    BROKEN_FILE,
    WRONG_PATH,
    NETWORK_URL,
    UNSUPPORTED_FORMAT,
    MIN_DURATION,
    ACCEPTABLE
}
