package garnerex

import app.garnerex.SourceType

/**
 * Tells the audio browser which sources it shows (remote, local or both).
 */
interface SourceProvider {
    val sourceType: SourceType
}
