/*
 * Holds one track generation task's id, current status and url.
 */
package tallarel

data class GenerateTrackTask(val id: String, val status: GenerationStatus, val url: String)
