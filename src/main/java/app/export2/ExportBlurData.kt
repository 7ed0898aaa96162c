/*
 * Immutable export record of a timed blur region: its id, type, time span and coordinate
 * parameters.
 */
package app.export2

data class ExportBlurData(
    val id: String,
    val type: String,
    val startTime: Long,
    val endTime: Long,
    val params: CoordinateParams
) {
    data class CoordinateParams(
        val x: Float = 0f,
        val y: Float = 0f,
        val width: Float = 0f,
        val height: Float = 0f,
        val radius: Float = 0f
    )

}
