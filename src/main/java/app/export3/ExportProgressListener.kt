/*
 * Declares a callback that receives export progress as an integer.
 */
package app.export3

interface ExportProgressListener {
    fun onProgress(progress: Int)
}
