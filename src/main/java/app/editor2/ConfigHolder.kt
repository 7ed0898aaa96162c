package app.editor2

import app.export3.ExportTaskParams

/**
 * holds an instance of [ExportTaskParams]
 */
class ConfigHolder {
    /**
     * instance of [ExportTaskParams]
     */
    var config: ExportTaskParams? = null
}
