/*
 * Each call returns a new ExportResultHandler as the export action handler.
 */
package app.export.draft

import app.export2.ExportResultHandler

object ExportActionFactory {
    @JvmStatic
    fun createExportActionHandler(): ExportActionHandler {
        return ExportResultHandler()
    }
}
