package errors

/**
 * Error signalling that export was stopped
 */
class ExportStoppedException(override val message: String = "Export was stopped") : Exception(message)
