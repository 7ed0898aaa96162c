/*
 * Reason passed to ExportController.stop to say why an export ends.
 */
package app.export3

enum class ExportStopReason {
    CANCEL,
    INTERRUPT,
}
