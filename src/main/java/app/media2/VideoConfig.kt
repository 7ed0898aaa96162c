/*
 * Describes video encoding dimensions, bitrate, frame rate and rotation.
 */
package app.media2

interface VideoConfig {
    val width: Int
    val height: Int
    val bitrate: Int
    val frameRate: Int
    val rotation: Int
}
