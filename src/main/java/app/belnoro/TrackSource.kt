/*
 * Tells apart tracks made by createLocal from those made by createRemote.
 */
package app.belnoro

enum class TrackSource {
    LOCAL,
    REMOTE
}
