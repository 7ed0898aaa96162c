/*
 * Holds a recording's URI string, its effect list and whether picture-in-picture was applied.
 */
package app.media2

data class SerializableCameraRecording(
        val uri: String,
        val effects: List<String>,
        val pipApplied: Boolean
)
