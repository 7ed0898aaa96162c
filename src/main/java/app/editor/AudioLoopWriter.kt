package app.editor

import java.io.File

/**
 * Writes a looped copy of a source audio file.
 */
interface AudioLoopWriter {
    /**
     * Writes [source] repeated [loopCount] times to [dest].
     * @return the written file, or null on failure
     */
    fun loopAudio(source: File, dest: File, loopCount: Double): File?
}
