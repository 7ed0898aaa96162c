/*
 * Callbacks for an export starting, stopping (optionally canceled) and finishing.
 */
package app.effects

internal interface ExportCallback {
	fun onExportStarted()

	fun onExportStopped(isCanceled: Boolean = false)

	fun onExportFinished()
}
