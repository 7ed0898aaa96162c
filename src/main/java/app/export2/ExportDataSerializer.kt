/*
 * Converts an ExportBlurData into an org.json JSONObject, putting each field under its property
 * name and nesting the coordinate parameters as a child object.
 */
package app.export2

import org.json.JSONObject

object ExportDataSerializer {

   private fun coordinatesToJson(coordinates: ExportBlurData.CoordinateParams): JSONObject {
        return JSONObject(
            mapOf(
                "x" to coordinates.x,
                "y" to coordinates.y,
                "width" to coordinates.width,
                "height" to coordinates.height,
                "radius" to coordinates.radius
            )
        )
    }

    /**
     * Coordinates are converted first by coordinatesToJson, so "params" holds a nested JSONObject
     * rather than flat fields.
     */
    fun toJson(data: ExportBlurData): JSONObject {
        return JSONObject(
            mapOf(
                "id" to data.id,
                "type" to data.type,
                "startTime" to data.startTime,
                "endTime" to data.endTime,
                "params" to coordinatesToJson(data.params)
            )
        )
    }
}
